/*
 * Wraps the objects array of a JSON response as a list of User. The list starts empty, so a
 * response without that key yields an empty list, though setUserDatas stores whatever it receives,
 * including null.
 */
package net.bririvex.nomad.data.api.retrofit.models.user;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class UserList {

    @Expose
    @SerializedName("objects")
    private List<User> fUsers = new ArrayList<User>();

    /**
     *
     * @return
     * The UserDatas
     */
    public List<User> getUserDatas() {
        return fUsers;
    }

    /**
     *
     * @param users
     * The UserDatas
     */
    public void setUserDatas(List<User> users) {
        this.fUsers = users;
    }

}
