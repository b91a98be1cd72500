/*
 * Defines the Intent cases for the login flow, from starting SSO or guest login, through auth and
 * session data, to proceeding into the app.
 */
package net.bririvex.nomad.login.mvi

import android.net.Uri
import net.bririvex.architecture.mvi.Intent
import net.bririvex.nomad.session.Session
import net.bririvex.nomad.session.User

sealed class LoginIntent : Intent {
	object StartSSOLogin : LoginIntent()
	object StartGuestLogin : LoginIntent()
	data class CustomTabUrlReady (val uriToLoad : Uri, val codeVerifier : String) : LoginIntent()
	data class AuthDataObtained (val authResult : AuthResult) : LoginIntent()
	data class RestoreSession (val user : User, val sessionType : Session.Type, val accessToken : String? = null, val refreshToken: String? = null) : LoginIntent() {
		/**
		 * Prints only the user's login and whether each token is non-empty, so token values stay
		 * out of logs; a null token prints null rather than false.
		 */
		override fun toString(): String {
			return "RestoreSession(user = ${user.login}, sessionType: $sessionType, accessToken -> ${accessToken?.length?.let { it > 0 }}, refreshToken -> ${refreshToken?.length?.let { it > 0 }})"
		}
	}
	data class SessionDataObtained (val user : User, val accessToken : String, val refreshToken: String, val cookies:List<String>) : LoginIntent() {
		/**
		 * Same masking as RestoreSession: only presence flags for tokens and cookies are shown,
		 * not their values.
		 */
		override fun toString(): String {
			return "SessionDataObtained(user = ${user.login}, accessToken -> ${accessToken.length > 0},refreshToken -> ${refreshToken.length > 0}, cookies -> ${!cookies.isEmpty()})"
		}
	}
	object Reset : LoginIntent()
	data class DeeplinkReceived (val shareableLink : String) : LoginIntent()
	data class ShowError (val errorTitle: String, val errorMessage: String) : LoginIntent()
	object NotifyNonProduction : LoginIntent()
	object ProceedToApp : LoginIntent()
}
