package net.bririvex.nomad.data.api.retrofit.models.storage;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Storage from Nomad API
 */
public class Storage {

    /**
     * Gson model with only string fields. Each getter returns null when its key is absent, and
     * values are stored exactly as received.
     */
    @SerializedName("access_type")
    @Expose
    private String accessType;
    @SerializedName("autoprocess_parent")
    @Expose
    private String autoprocessParent;
    /**
     * The file and folder URIs are separate keys and are not derived from resource_uri or from
     * each other.
     */
    @SerializedName("file_uri")
    @Expose
    private String fileUri;
    @SerializedName("folder_uri")
    @Expose
    private String folderUri;
    @SerializedName("name")
    @Expose
    private String name;
    /**
     * Same JSON key and type as resource_uri in Announcement.
     */
    @SerializedName("resource_uri")
    @Expose
    private String resourceUri;
    @SerializedName("storage_type")
    @Expose
    private String storageType;

    /**
     *
     * @return
     *     The accessType
     */
    public String getAccessType() {
        return accessType;
    }

    /**
     *
     * @param accessType
     *     The access_type
     */
    public void setAccessType(String accessType) {
        this.accessType = accessType;
    }

    /**
     *
     * @return
     *     The autoprocessParent
     */
    public String getAutoprocessParent() {
        return autoprocessParent;
    }

    /**
     *
     * @param autoprocessParent
     *     The autoprocess_parent
     */
    public void setAutoprocessParent(String autoprocessParent) {
        this.autoprocessParent = autoprocessParent;
    }

    /**
     *
     * @return
     *     The fileUri
     */
    public String getFileUri() {
        return fileUri;
    }

    /**
     *
     * @param fileUri
     *     The file_uri
     */
    public void setFileUri(String fileUri) {
        this.fileUri = fileUri;
    }

    /**
     *
     * @return
     *     The folderUri
     */
    public String getFolderUri() {
        return folderUri;
    }

    /**
     *
     * @param folderUri
     *     The folder_uri
     */
    public void setFolderUri(String folderUri) {
        this.folderUri = folderUri;
    }

    /**
     *
     * @return
     *     The name
     */
    public String getName() {
        return name;
    }

    /**
     *
     * @param name
     *     The name
     */
    public void setName(String name) {
        this.name = name;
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
     *     The storageType
     */
    public String getStorageType() {
        return storageType;
    }

    /**
     *
     * @param storageType
     *     The storage_type
     */
    public void setStorageType(String storageType) {
        this.storageType = storageType;
    }

}
