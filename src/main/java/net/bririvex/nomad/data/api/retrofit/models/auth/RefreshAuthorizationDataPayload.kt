/*
 * Request body for refreshing a token; each property goes to the JSON key in its annotation, and
 * clientSecret may be left null.
 */
package net.bririvex.nomad.data.api.retrofit.models.auth

import com.google.gson.annotations.SerializedName

data class RefreshAuthorizationDataPayload(
    @SerializedName("client_id") val clientId: String,
    @SerializedName("refresh_token") val refreshToken: String,
    @SerializedName("grant_type") val grantType: String,
    @SerializedName("client_secret") val clientSecret: String? = null
)
