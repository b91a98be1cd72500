/*
 * Maps one page of the shared-with-me response: a count, page links and the file entries.
 */
package net.bririvex.nomad.sharedwithme.data.model

import com.google.gson.annotations.SerializedName

data class SharedWithMeRoot(
    @SerializedName("count") val count: Int,
    @SerializedName("next") val next: String? = null,
    @SerializedName("previous") val previous: Any? = null,
    @SerializedName("results") val results: List<SharedWithMeAsset>? = null
)
