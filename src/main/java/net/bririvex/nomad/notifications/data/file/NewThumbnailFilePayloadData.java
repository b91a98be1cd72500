package net.bririvex.nomad.notifications.data.file;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import net.bririvex.nomad.data.FileInfo;

/**
 * Payload of a "new_thumbnail" file event: the file data and the URL of its new thumbnail.
 */
public class NewThumbnailFilePayloadData extends FilePayloadData {

    @SerializedName("data")
    @Expose
    private FileInfo fFileInfo;

    @SerializedName("thumbnail_url")
    @Expose
    private String fThumbnailUrl;

    public FileInfo getFileInfo() {
        return fFileInfo;
    }

    public void setFileInfo(FileInfo fileInfo) {
        this.fFileInfo = fileInfo;
    }

    public String getThumbnailUrl() {
        return fThumbnailUrl;
    }

}
