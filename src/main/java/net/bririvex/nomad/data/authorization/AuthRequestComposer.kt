/*
 * Builds the parts of an OAuth2 authorization-code flow with PKCE: a random code verifier, the
 * authorization URL carrying its SHA-256 challenge, and the token, refresh and revoke request
 * bodies. The caller keeps the verifier and passes the same string first to
 * createAuthorizationCodeRequestUri and later to createObtainAccessTokenPayload. Building the URL
 * hashes the verifier, fills an AuthorizationCodeRequest from LoginSettings, then flattens it into
 * a query string.
 */
package net.bririvex.nomad.data.authorization

import android.util.Base64
import net.bririvex.nomad.data.api.retrofit.models.LoginSettings
import net.bririvex.nomad.data.api.retrofit.models.auth.ObtainAuthorizationDataPayload
import net.bririvex.nomad.data.api.retrofit.models.auth.RefreshAuthorizationDataPayload
import net.bririvex.nomad.data.api.retrofit.models.auth.RevokeAuthorizationDataPayload
import java.security.MessageDigest
import java.security.SecureRandom

class AuthRequestComposer {

    companion object {
        const val RESPONSE_TYPE_CODE = "code"
        private const val GRANT_TYPE_AUTHORIZATION_CODE = "authorization_code"
        private const val GRANT_TYPE_REFRESH_TOKEN = "refresh_token"

        const val RESPONSE_ERROR = "error"
        const val RESPONSE_ERROR_DESCRIPTION = "error_description"
    }

    /**
     * Draws 32 random bytes and encodes them as URL-safe Base64 with no padding or line breaks.
     * That gives 43 characters, because 256 bits divided by 6 bits per character rounds up to 43.
     */
    fun generateCodeVerifier(): String {
        val secureRandom = SecureRandom()
        val bytes = ByteArray(32)
        secureRandom.nextBytes(bytes)
        return Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
    }

    fun createAuthorizationCodeRequestUri(loginSettings: LoginSettings, redirectUrl: String,
                                          codeVerifier: String, state: String? = null): String {
        val codeChallenge = generateCodeChallenge(codeVerifier)
        val codeRequest = createAuthorizationCodeRequest(loginSettings, redirectUrl, codeChallenge, state)
        return composeAuthorizationCodeRequestUri(codeRequest)
    }

    /**
     * The grant type is fixed to authorization_code. codeVerifier must be the same string whose
     * challenge went into the authorization URL.
     */
    fun createObtainAccessTokenPayload(clientId: String, authorizationCode: String, redirectUri: String,
                                       codeVerifier: String): ObtainAuthorizationDataPayload {
        return ObtainAuthorizationDataPayload(
                clientId = clientId,
                code = authorizationCode,
                grantType = GRANT_TYPE_AUTHORIZATION_CODE,
                redirectUri = redirectUri,
                codeVerifier = codeVerifier
        )
    }

    fun createRefreshAccessTokenPayload(clientId: String, refreshToken: String): RefreshAuthorizationDataPayload {
        return RefreshAuthorizationDataPayload(
                clientId = clientId,
                refreshToken = refreshToken,
                grantType = GRANT_TYPE_REFRESH_TOKEN
        )
    }

    fun createRevokeAccessTokenPayload(clientId: String, token: String): RevokeAuthorizationDataPayload {
        return RevokeAuthorizationDataPayload(clientId = clientId, token = token)
    }

    /**
     * When the caller gives no state, it stays null and the URL omits it. The method is fixed to
     * S256 to match generateCodeChallenge.
     */
    private fun createAuthorizationCodeRequest(loginSettings: LoginSettings, redirectUri: String, codeChallenge: String, state: String? = null): AuthorizationCodeRequest {
        return AuthorizationCodeRequest(serverAddress = loginSettings.loginServer,
                oauth2AuthorizeUri = loginSettings.oauth2AuthorizeUri,
                clientId = loginSettings.nomadAndroidClientId,
                responseType = RESPONSE_TYPE_CODE,
                redirectUri = redirectUri,
                state = state,
                codeChallenge = codeChallenge,
                codeChallengeMethod = "S256")
    }

    /**
     * Hashes the verifier's UTF-8 bytes with SHA-256 and encodes the 32-byte digest like the
     * verifier, so the challenge is also 43 characters.
     */
    private fun generateCodeChallenge(codeVerifier: String): String {
        val bytes = codeVerifier.toByteArray()
        val messageDigest = MessageDigest.getInstance("SHA-256")
        messageDigest.update(bytes, 0, bytes.size)
        val digest = messageDigest.digest()
        return Base64.encodeToString(digest, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
    }

    /**
     * Server address and authorize path are joined with no separator, so one of them must supply
     * the slash. client_id and response_type always appear, and each optional field is appended
     * only when non-null, in fixed order. For example, address S, path P, client C, redirect R and
     * null state give
     * SP?client_id=C&response_type=code&redirect_uri=R&code_challenge=X&code_challenge_method=S256.
     */
    private fun composeAuthorizationCodeRequestUri(codeRequest: AuthorizationCodeRequest): String {
        val builder = StringBuilder("${codeRequest.serverAddress}${codeRequest.oauth2AuthorizeUri}")
        builder.append("?client_id=${codeRequest.clientId}&response_type=${codeRequest.responseType}")

        codeRequest.redirectUri?.let { builder.append("&redirect_uri=$it") }
        codeRequest.state?.let { builder.append("&state=$it") }
        codeRequest.codeChallenge?.let { builder.append("&code_challenge=$it") }
        codeRequest.codeChallengeMethod?.let { builder.append("&code_challenge_method=$it") }

        return builder.toString()
    }
}
