/*
 * Gson-mapped announcement record with a code, a numeric id, a resource URI, a nested Settings
 * object and two handler strings, each bound to its snake_case JSON key. Fields stay null until
 * they are set or filled by deserialization, and the accessors read or write them with no checks.
 */
package net.bririvex.nomad.data.api.retrofit.models.notification;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Announcement {

    @SerializedName("code")
    @Expose
    private String code;
    /**
     * The id is a boxed Integer, so a missing or null id stays null; unboxing it into an int would
     * throw NullPointerException.
     */
    @SerializedName("id")
    @Expose
    private Integer id;
    @SerializedName("resource_uri")
    @Expose
    private String resourceUri;
    /**
     * Gson deserializes this value into the Settings type from this package; it is null when the
     * key is absent.
     */
    @SerializedName("settings")
    @Expose
    private Settings settings;
    /**
     * Both handler values are kept as raw strings, and nothing in this class interprets them.
     */
    @SerializedName("should_be_read_handler")
    @Expose
    private String shouldBeReadHandler;
    @SerializedName("should_send_handler")
    @Expose
    private String shouldSendHandler;

    /**
     * 
     * @return
     *     The code
     */
    public String getCode() {
        return code;
    }

    /**
     * 
     * @param code
     *     The code
     */
    public void setCode(String code) {
        this.code = code;
    }

    /**
     * 
     * @return
     *     The id
     */
    public Integer getId() {
        return id;
    }

    /**
     * 
     * @param id
     *     The id
     */
    public void setId(Integer id) {
        this.id = id;
    }

    /**
     * 
     * @return
     *     The resourceUri
     */
    public String getResourceUri() {
        return resourceUri;
    }

    /**
     * 
     * @param resourceUri
     *     The resource_uri
     */
    public void setResourceUri(String resourceUri) {
        this.resourceUri = resourceUri;
    }

    /**
     * 
     * @return
     *     The settings
     */
    public Settings getSettings() {
        return settings;
    }

    /**
     * 
     * @param settings
     *     The settings
     */
    public void setSettings(Settings settings) {
        this.settings = settings;
    }

    /**
     * 
     * @return
     *     The shouldBeReadHandler
     */
    public String getShouldBeReadHandler() {
        return shouldBeReadHandler;
    }

    /**
     * 
     * @param shouldBeReadHandler
     *     The should_be_read_handler
     */
    public void setShouldBeReadHandler(String shouldBeReadHandler) {
        this.shouldBeReadHandler = shouldBeReadHandler;
    }

    /**
     * 
     * @return
     *     The shouldSendHandler
     */
    public String getShouldSendHandler() {
        return shouldSendHandler;
    }

    /**
     * 
     * @param shouldSendHandler
     *     The should_send_handler
     */
    public void setShouldSendHandler(String shouldSendHandler) {
        this.shouldSendHandler = shouldSendHandler;
    }

}
