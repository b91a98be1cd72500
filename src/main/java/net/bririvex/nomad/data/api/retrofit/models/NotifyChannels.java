/*
 * Holds three strings that Gson maps from the JSON keys jobs, file and folder, with a plain getter
 * and setter for each.
 */
package net.bririvex.nomad.data.api.retrofit.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class NotifyChannels {
    @Expose
    @SerializedName("jobs")
    private String jobs;

    @Expose
    @SerializedName("file")
    private String channelFile;

    @Expose
    @SerializedName("folder")
    private String channelFolder;

    public String getJobs() {
        return jobs;
    }

    public void setJobs(String jobs) {
        this.jobs = jobs;
    }

    public void setChannelFile(String s) {
        this.channelFile = s;
    }

    public String getChannelFile() {
        return channelFile;
    }

    public void setChannelFolder(String s) {
        this.channelFolder = s;
    }

    public String getChannelFolder() {
        return channelFolder;
    }

}
