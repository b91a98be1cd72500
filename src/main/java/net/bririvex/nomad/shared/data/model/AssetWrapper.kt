/*
 * Gson-mapped record pairing a FileAsset with its asset_type and resource_uri JSON fields.
 */
package net.bririvex.nomad.shared.data.model

import com.google.gson.annotations.SerializedName
import net.bririvex.nomad.data.api.retrofit.models.FileAsset

data class AssetWrapper(
    @SerializedName("asset") val asset: FileAsset,
    @SerializedName("asset_type") val assetType: String,
    @SerializedName("resource_uri")val resourceUri: String
)
