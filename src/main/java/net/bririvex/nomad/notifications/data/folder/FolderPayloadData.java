/*
 * Holds the fields Gson reads from a folder event message and derives two cached local paths from
 * them. getLocalPath builds the folder's own path from the user files directory, the asset's
 * storage type and the data prefix with a trailing slash. getParentFolderPath builds the owner's
 * path to the asset and drops its last component. Each is computed on its first call and reused
 * afterwards, so asset and data must be set before either is called.
 */
package net.bririvex.nomad.notifications.data.folder;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import net.bririvex.genericutils.PathUtilsKt;
import net.bririvex.nomad.notifications.data.base.Payload;
import net.bririvex.utils.Paths;

/**
 * POJO for the payload of folder CRUD events. Common folder CRUD event models extend this data class.
 */
public class FolderPayloadData implements Payload
{

    /**
     * Not exposed to Gson; filled lazily by getLocalPath or set directly through setLocalPath.
     */
    private String fLocalPath;
    @Expose
    @SerializedName("timestamp")
    private String timestamp;
    @Expose
    @SerializedName("asset")
    private FolderAsset asset;
    @Expose
    @SerializedName("sequence_number")
    private Integer sequenceNumber;
    @Expose
    @SerializedName("data")
    private FolderData data;
    /**
     * Cache for getParentFolderPath, not serialized and with no setter.
     */
    private String fParentFolder;
    @Expose
    @SerializedName("event")
    private String event;

    public String getTimestamp()
    {
        return timestamp;
    }

    public void setTimestamp(String timestamp)
    {
        this.timestamp = timestamp;
    }

    public FolderAsset getAsset()
    {
        return asset;
    }

    public void setAsset(FolderAsset asset)
    {
        this.asset = asset;
    }

    public Integer getSequenceNumber()
    {
        return sequenceNumber;
    }

    public void setSequenceNumber(Integer sequenceNumber)
    {
        this.sequenceNumber = sequenceNumber;
    }

    public FolderData getData()
    {
        return data;
    }

    public void setData(FolderData data)
    {
        this.data = data;
    }

    public String getEvent()
    {
        return event;
    }

    public void setEvent(String event)
    {
        this.event = event;
    }

    /**
     * The server event name is the raw "event" field.
     */
    @Override
    public String getServerEvent()
    {
        return getEvent();
    }

    public String getLocalPath()
    {
        // Computed once; a value given to setLocalPath wins, and later changes to asset or data do
        // not refresh it. A null asset or data throws NullPointerException here.
        if (fLocalPath == null)
        {
            // The appended "/" marks the result as a directory path.
            fLocalPath = Paths.composeLocalPath(Paths.userFilesDirectory(), asset.getStorageType(), data.getPrefix() + "/");
        }
        return fLocalPath;
    }

    public void setLocalPath(String localPath)
    {
        fLocalPath = localPath;
    }

    public String getParentFolderPath()
    {
        if (fParentFolder == null)
        {
            fParentFolder = Paths.composeUserLocalPath(asset.getOwner(), asset.getStorageType(), asset.getPath());
            // Dropping the last component leaves the path of the folder that contains this one.
            fParentFolder = PathUtilsKt.removeLastPathComponent(fParentFolder);
        }
        return fParentFolder;
    }
}
