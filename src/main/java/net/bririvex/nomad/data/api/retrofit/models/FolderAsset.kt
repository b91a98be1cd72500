/*
 * Holds one folder decoded from JSON, with Gson matching each snake_case key to a property through
 * its @SerializedName; a folder embeds its files and its subfolders, which share this shape, so a
 * whole tree can arrive at once.
 */
package net.bririvex.nomad.data.api.retrofit.models

import com.google.gson.annotations.SerializedName
import net.bririvex.nomad.data.api.retrofit.models.shareinfo.SharingInfo

/**
 * A folder links down by embedding child objects but links up only by the parent's URI string in
 * parentResourceUri, so walking upward needs a lookup.
 */
data class FolderAsset(
    @SerializedName("autoprocess_parent")
    val autoProcessParent: String? = null,
    @SerializedName("exists")
    val exists: Boolean,
    @SerializedName("files")
    val files: List<FileAsset> = emptyList(),
    @SerializedName("is_name_valid")
    val isNameValid: Boolean,
    @SerializedName("name")
    val name: String,
    @SerializedName("parent")
    val parentResourceUri: String? = null,
    @SerializedName("prefix")
    val prefix: String,
    @SerializedName("resource_uri")
    val resourceUri: String,
    @SerializedName("storage_type")
    val storageType: String,
    @SerializedName("subfolders")
    val subFolders: List<FolderAsset> = emptyList(),
    @SerializedName("sharing_info")
    val sharingInfo: SharingInfo?,
    @SerializedName("flags")
    val flags: Flags?,
    @SerializedName("owner_info")
    val ownerInfo: OwnerInfo? = null
)
