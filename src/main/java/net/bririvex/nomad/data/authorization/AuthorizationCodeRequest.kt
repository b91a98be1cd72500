/*
 * Holds authorization-URL query values. The four nullable fields default to null and are left out
 * of the URL when null.
 */
package net.bririvex.nomad.data.authorization

data class AuthorizationCodeRequest(
        val serverAddress: String,
        val oauth2AuthorizeUri: String,
        val clientId: String,
        val responseType: String,
        val redirectUri: String? = null,
        val state: String? = null,
        val codeChallenge: String? = null,
        val codeChallengeMethod: String? = null
)
