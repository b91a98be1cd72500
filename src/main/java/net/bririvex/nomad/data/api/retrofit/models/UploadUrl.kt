/*
 * Describes an upload target: its URL, the content length and type, and optional extra headers.
 */
package net.bririvex.nomad.data.api.retrofit.models

import com.google.gson.JsonObject
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * contentLength is kept as a String rather than a number; headers stays a raw JsonObject and may
 * be null.
 */
data class UploadUrl(
    @Expose
    @SerializedName("url")
    val url: String,

    @Expose
    @SerializedName("content_length")
    val contentLength: String,

    @Expose
    @SerializedName("content_type")
    val contentType: String,

    @Expose
    @SerializedName("headers")
    val headers: JsonObject?
)
