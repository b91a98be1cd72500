/*
 * Pairs a file asset with a directory flag, which Gson serializes under the asset and is_folder
 * keys.
 */
package net.bririvex.nomad.share

import com.google.gson.annotations.SerializedName
import net.bririvex.nomad.data.api.retrofit.models.FileAsset

data class FileAssetWrapper(
    @SerializedName(ASSET_KEY)
    val fileAsset: FileAsset,
    @SerializedName(IS_DIRECTORY_KEY)
    val isDirectory: Boolean
)

const val ASSET_KEY = "asset"
const val IS_DIRECTORY_KEY = "is_folder"
