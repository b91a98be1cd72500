/*
 * Holds three strings that Gson maps from "link_type", "thumbnail_url" and "title", all declared
 * non-null.
 */
package net.bririvex.nomad.data.api.retrofit.models.sharedlink

import com.google.gson.annotations.SerializedName

data class LinkSummary (

    @SerializedName("link_type")
    val linkType: String,

    @SerializedName("thumbnail_url")
    val thumbnailUrl: String,

    @SerializedName("title")
    val title: String
)
