/*
 * Has the same shape as CreateFilePayloadData: Gson binds the message's "data" object to a
 * FileInfo, and FilePayloadData supplies the other fields.
 */
package net.bririvex.nomad.notifications.data.file;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import net.bririvex.nomad.data.FileInfo;

public class NewVersionFilePayloadData extends FilePayloadData {

    @SerializedName("data")
    @Expose
    private FileInfo fFileInfo;

    public FileInfo getFileInfo() {
        return fFileInfo;
    }

    public void setFileInfo(FileInfo fFileInfo) {
        this.fFileInfo = fFileInfo;
    }

}
