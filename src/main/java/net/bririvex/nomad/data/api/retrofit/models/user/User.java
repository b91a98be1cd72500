/*
 * Gson fills these fields from the user JSON, and only getters expose them. A missing key leaves
 * its field null, or false for the boolean.
 */
package net.bririvex.nomad.data.api.retrofit.models.user;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The signed-in user as the portal's user endpoint sends it.
 */
public class User {

    @Expose
    @SerializedName("login")
    private String login;

    @Expose
    @SerializedName("email")
    private String email;

    @Expose
    @SerializedName("first_name")
    private String firstName;

    @Expose
    @SerializedName("last_name")
    private String lastName;

    /**
     * Whether the user has the paid service.
     */
    @Expose
    @SerializedName("is_vss")
    private boolean isVSS;

    /**
     * Null rather than an empty list when the response has no "groups" key.
     */
    @Expose
    @SerializedName("groups")
    private List<String> groups;

    @Expose
    @SerializedName("nvwuid")
    private String nvwuid;

    public String getLogin() {
        return login;
    }

    public String getEmail() {
        return email;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public boolean isVSS() {
        return isVSS;
    }

    public List<String> getGroups() {
        return groups;
    }

    public String getNvwuid() {
        return nvwuid;
    }
}
