/*
 * Maps a shared-with-me JSON entry for a folder, with the same keys as the file entry but wrapping
 * a FolderAsset. Here the owner email and name default to null.
 */
package net.bririvex.nomad.sharedwithme.data.model

import com.google.gson.annotations.SerializedName
import java.util.Date
import net.bririvex.nomad.data.api.retrofit.models.FolderAsset

data class SharedWithMeFolder(
    @SerializedName("asset") val asset: FolderAsset,
    @SerializedName("asset_type") val assetType: String,
    @SerializedName("owner") val owner: String,
    @SerializedName("owner_email") val ownerEmail: String? = null,
    @SerializedName("owner_name") val ownerName: String? = null,
    @SerializedName("has_joined") val hasJoined: Boolean? = null,
    @SerializedName("permission") val permission: List<String> = emptyList(),
    @SerializedName("date_created") val dateCreated: Date? = null,
    @SerializedName("resource_uri") val resourceUri: String,
    @SerializedName("shared_parent_folder") val sharedParentFolder: Any? = null
)
