/*
 * Describes which stage of signing in a splash or success screen has reached. The stages are a
 * fresh guest start, a restored guest or user session, SSO auth data paired with its code
 * verifier, or fully obtained session data with tokens and cookies.
 */
package net.bririvex.nomad.login.mvi

import net.bririvex.nomad.session.User

sealed class LoginProcessState {

    object StartedGuest : LoginProcessState()

    data class RestoredUserSession(
        val userData: User,
        val accessToken: String,
        val refreshToken: String,
    ) : LoginProcessState() {
        /**
         * Prints only the user's login, so neither token appears in the text.
         */
        override fun toString(): String = "RestoredUserSession(user = ${userData.login})"
    }

    object RestoredGuestSession : LoginProcessState()

    data class AuthDataObtained(
        val authResult: AuthResult,
        val codeVerifier: String,
    ) : LoginProcessState()

    data class SessionDataObtained(
        val userData: User,
        val accessToken: String,
        val refreshToken: String,
        val sessionCookies: List<String>,
    ) : LoginProcessState() {
        /**
         * Reports each token and the cookie list only as whether it is non-empty, e.g.
         * "accessToken -> true", never their contents.
         */
        override fun toString(): String =
            "SessionDataObtained(user = ${userData.login}" +
                ", accessToken -> ${accessToken.isNotEmpty()}" +
                ",refreshToken -> ${refreshToken.isNotEmpty()}" +
                ",cookies -> ${sessionCookies.isNotEmpty()})"
    }
}
