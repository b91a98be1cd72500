/*
 * Holds a token response's token, detail and status fields, each read from the JSON key of the
 * same name.
 */
package net.bririvex.nomad.data.api.retrofit.models

import com.google.gson.annotations.SerializedName

data class TemporaryToken(
    @SerializedName("token")
    val token: String,
    @SerializedName("detail")
    val detail: String,
    @SerializedName("status")
    val status: String
)
