/*
 * Holds a notification message whose JSON "data" object Gson binds to a FileInfo through
 * @SerializedName; its other fields are inherited from FilePayloadData.
 */
package net.bririvex.nomad.notifications.data.file;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import net.bririvex.nomad.data.FileInfo;

public class CreateFilePayloadData extends FilePayloadData {

    @SerializedName("data")
    @Expose
    private FileInfo fFileInfo;

    public FileInfo getFileInfo() {
        return fFileInfo;
    }

    public void setFileInfo(FileInfo fileInfo) {
        this.fFileInfo = fileInfo;
    }

}
