/*
 * Gson-mapped share record: a list of Resource objects plus the email, login and storage strings
 * under their snake_case JSON keys. The accessors get and set fields without copying or checks.
 */
package net.bririvex.nomad.data.api.retrofit.models.shareinfo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * ShareInfo from Nomad API
 */
public class ShareInfo {

    /**
     * The list starts as null rather than an empty list, so getResources returns null when the
     * JSON has no resources key, and callers must check before iterating.
     */
    @SerializedName("resources")
    @Expose
    private List<Resource> resources = null;
    /**
     * Email and login are independent fields, and nothing here requires either one to be present.
     */
    @SerializedName("share_with_email")
    @Expose
    private String shareWithEmail;
    @SerializedName("share_with_login")
    @Expose
    private String shareWithLogin;
    /**
     * Storage is kept as a plain string here, not as a Storage object, so resolving it is left to
     * callers.
     */
    @SerializedName("storage")
    @Expose
    private String storage;

    /**
     *
     * @return
     *     The resources
     */
    public List<Resource> getResources() {
        return resources;
    }

    /**
     *
     * @param resources
     *     The resources
     */
    public void setResources(List<Resource> resources) {
        this.resources = resources;
    }

    /**
     *
     * @return
     *     The shareWithEmail
     */
    public String getShareWithEmail() {
        return shareWithEmail;
    }

    /**
     *
     * @param shareWithEmail
     *     The share_with_email
     */
    public void setShareWithEmail(String shareWithEmail) {
        this.shareWithEmail = shareWithEmail;
    }

    /**
     *
     * @return
     *     The shareWithLogin
     */
    public String getShareWithLogin() {
        return shareWithLogin;
    }

    /**
     *
     * @param shareWithLogin
     *     The share_with_login
     */
    public void setShareWithLogin(String shareWithLogin) {
        this.shareWithLogin = shareWithLogin;
    }

    /**
     *
     * @return
     *     The storage
     */
    public String getStorage() {
        return storage;
    }

    /**
     *
     * @param storage
     *     The storage
     */
    public void setStorage(String storage) {
        this.storage = storage;
    }

}
