package net.bririvex.nomad.notifications.data.file;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import net.bririvex.nomad.notifications.data.base.Payload;

/**
 * POJO for the payload of file events ("data" of a message on the file channel). The file event
 * models extend this class, as the folder ones extend FolderPayloadData.
 */
public class FilePayloadData implements Payload
{

    @Expose
    @SerializedName("asset")
    private Asset asset;
    @Expose
    @SerializedName("event")
    private String event;

    public Asset getAsset()
    {
        return asset;
    }

    @Override
    public String getServerEvent()
    {
        return event;
    }
}
