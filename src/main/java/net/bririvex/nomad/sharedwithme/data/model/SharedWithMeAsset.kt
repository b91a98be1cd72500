/*
 * Maps one shared-with-me JSON entry for a file to Kotlin fields by the keys named in
 * SerializedName. It wraps a FileAsset with its owner's details, join state, permission strings
 * and creation date.
 */
package net.bririvex.nomad.sharedwithme.data.model

import com.google.gson.annotations.SerializedName
import java.util.Date
import net.bririvex.nomad.data.api.retrofit.models.FileAsset

data class SharedWithMeAsset(
    @SerializedName("asset") val asset: FileAsset,
    @SerializedName("asset_type") val assetType: String,
    @SerializedName("owner") val owner: String,
    @SerializedName("owner_email") val ownerEmail: String?,
    @SerializedName("owner_name") val ownerName: String?,
    @SerializedName("has_joined") val hasJoined: Boolean = true,
    @SerializedName("permission") val permission: List<String> = emptyList(),
    @SerializedName("date_created") val dateCreated: Date? = null,
    @SerializedName("resource_uri") val resourceUri: String,
    @SerializedName("shared_parent_folder") val sharedParentFolder: Any? = null
)
