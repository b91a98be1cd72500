/*
 * Request body for exchanging an authorization code for tokens, following the OAuth 2.0 token
 * request fields, including the PKCE code_verifier.
 */
package net.bririvex.nomad.data.api.retrofit.models.auth

import com.google.gson.annotations.SerializedName

/**
 * The last three fields default to null, and Gson leaves null fields out when serializing unless
 * it is configured to write them.
 */
data class ObtainAuthorizationDataPayload(
    @SerializedName("client_id")
    val clientId: String,
    @SerializedName("code")
    val code: String,
    @SerializedName("grant_type")
    val grantType: String,
    @SerializedName("client_secret")
    val clientSecret: String? = null,
    @SerializedName("redirect_uri")
    val redirectUri: String? = null,
    @SerializedName("code_verifier")
    val codeVerifier: String? = null
)
