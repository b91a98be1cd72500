/*
 * Request body for revoking a token; clientSecret is optional and defaults to null.
 */
package net.bririvex.nomad.data.api.retrofit.models.auth

import com.google.gson.annotations.SerializedName

data class RevokeAuthorizationDataPayload(
    @SerializedName("client_id") val clientId: String,
    @SerializedName("token") val token: String,
    @SerializedName("client_secret") val clientSecret: String? = null
)
