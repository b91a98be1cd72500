/*
 * Gson-mapped page of results; next and previous may be null, and results deserialize into
 * assetWrappers.
 */
package net.bririvex.nomad.shared.data.model

import com.google.gson.annotations.SerializedName

data class SharedAssets(
    @SerializedName("count") val count: Int,
    @SerializedName("next") val next: String?,
    @SerializedName("previous") val previous: String?,
    @SerializedName("results") val assetWrappers: List<AssetWrapper>
)
