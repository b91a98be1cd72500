/*
 * Holds an OAuth 2.0 token response: the access and refresh tokens, token type and scope, with
 * expires_in kept as a String rather than a number.
 */
package net.bririvex.nomad.data.api.retrofit.models.auth

import com.google.gson.annotations.SerializedName

data class AuthorizationData(
    @SerializedName("access_token")
    val accessToken: String,
    @SerializedName("expires_in")
    val expiresIn: String,
    @SerializedName("token_type")
    val tokenType: String,
    @SerializedName("scope")
    val scope: String,
    @SerializedName("refresh_token")
    val refreshToken: String
)
