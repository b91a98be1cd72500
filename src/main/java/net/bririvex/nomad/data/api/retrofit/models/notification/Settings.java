package net.bririvex.nomad.data.api.retrofit.models.notification;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Gson model of an Announcement's "settings" object: its title, text, link and dismiss text. A
 * missing key leaves its getter returning null.
 */
public class Settings {

    @SerializedName("title")
    @Expose
    private String title;
    @SerializedName("description")
    @Expose
    private String description;
    @SerializedName("url")
    @Expose
    private String url;
    /**
     * The text shown when the announcement is dismissed (the preference dialogs show it).
     */
    @SerializedName("dismissed")
    @Expose
    private String dismissed;

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getUrl() {
        return url;
    }

    public String getDismissed() {
        return dismissed;
    }

}
