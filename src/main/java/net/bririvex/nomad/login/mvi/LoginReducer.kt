/*
 * Computes the next login screen state from the current state and an incoming intent, always
 * building new state objects instead of changing the old one. transition hands each intent to one
 * handler, and each handler accepts only certain source states; any other state makes it throw
 * IllegalStateException naming the intent and the prior state. A typical SSO run goes Idle,
 * SSO(StartedLogin), SSO(CustomTabReady), Splash(AuthDataObtained), Splash(SessionDataObtained),
 * optionally Environment, then Success. The payload holding a shareable link is passed along at
 * each step until Reset clears it or ShowError replaces the state with an Error built without it.
 */
package net.bririvex.nomad.login.mvi

import android.net.Uri
import net.bririvex.architecture.mvi.Intent
import net.bririvex.architecture.mvi.Reducer
import net.bririvex.architecture.mvi.ViewState
import net.bririvex.nomad.session.Session
import net.bririvex.nomad.session.User

class LoginReducer : Reducer {

    override fun <T : Intent> transition(
        intent: T,
        currentState: ViewState,
    ): ViewState {
        // An intent type not matched by any branch reaches the else and throws, so a new
        // LoginIntent subtype needs its own branch here.
        return when (intent) {
            is LoginIntent.StartGuestLogin -> transitionOnStartGuestLogin(currentState)
            is LoginIntent.StartSSOLogin -> transitionOnStartSSOLogin(currentState)
            is LoginIntent.CustomTabUrlReady ->
                transitionOnCustomTabUrlReady(intent.uriToLoad, intent.codeVerifier, currentState)
            is LoginIntent.AuthDataObtained ->
                transitionOnAuthDataObtained(intent.authResult, currentState)
            is LoginIntent.RestoreSession ->
                transitionOnRestoreSession(
                    intent.user,
                    intent.sessionType,
                    intent.accessToken,
                    intent.refreshToken,
                    currentState,
                )
            is LoginIntent.SessionDataObtained ->
                transitionOnSessionDataObtained(
                    intent.user,
                    intent.accessToken,
                    intent.refreshToken,
                    intent.cookies,
                    currentState,
                )
            is LoginIntent.Reset -> transitionOnReset(currentState)
            is LoginIntent.DeeplinkReceived ->
                transitionOnDeeplinkReceived(intent.shareableLink, currentState)
            is LoginIntent.ShowError ->
                transitionOnShowError(intent.errorTitle, intent.errorMessage, currentState)
            is LoginIntent.NotifyNonProduction -> transitionOnNotifyNonProduction(currentState)
            is LoginIntent.ProceedToApp -> transitionOnProceedToApp(currentState)
            else -> throw IllegalStateException("Illegal intent in when expression: $intent")
        }
    }

    private fun transitionOnSessionDataObtained(
        user: User,
        accessToken: String,
        refreshToken: String,
        cookies: List<String>,
        currentState: ViewState,
    ): ViewState {
        // throwException returns Nothing, so after this check the compiler treats currentState as
        // Splash and its payload can be read below.
        if (currentState !is LoginViewState.Splash) {
            currentState.throwException("UserDataObtained")
        }

        // Whatever process state the Splash held, for instance StartedGuest or AuthDataObtained,
        // is replaced, and only the payload is kept.
        return LoginViewState.Splash(
            LoginProcessState.SessionDataObtained(
                user,
                accessToken,
                refreshToken,
                cookies,
            ),
            currentState.payload,
        )
    }

    /**
     * Only Idle may start a guest login; a second StartGuestLogin while already in Splash throws
     * instead of restarting.
     */
    private fun transitionOnStartGuestLogin(currentState: ViewState): ViewState =
        if (currentState is LoginViewState.Idle) {
            LoginViewState.Splash(LoginProcessState.StartedGuest, currentState.payload)
        } else {
            currentState.throwException("StartGuestLogin")
        }

    private fun transitionOnStartSSOLogin(currentState: ViewState): ViewState =
        if (currentState is LoginViewState.Idle) {
            LoginViewState.SSO(SSOProcessState.StartedLogin, currentState.payload)
        } else {
            currentState.throwException("StartSSOLogin")
        }

    private fun transitionOnCustomTabUrlReady(
        uriToLoad: Uri,
        codeVerifier: String,
        currentState: ViewState,
    ): ViewState =
        if (currentState is LoginViewState.SSO &&
            currentState.ssoProcessState is SSOProcessState.StartedLogin
        ) {
            LoginViewState.SSO(
                SSOProcessState.CustomTabReady(uriToLoad, codeVerifier),
                currentState.payload,
            )
        } else {
            currentState.throwException("CustomTabUrlReady")
        }

    private fun transitionOnAuthDataObtained(
        authResult: AuthResult,
        currentState: ViewState,
    ): ViewState =
        if (currentState is LoginViewState.SSO &&
            currentState.ssoProcessState is SSOProcessState.CustomTabReady
        ) {
            // The code verifier stored with the custom tab URL is carried into Splash next to the
            // auth result, because the intent itself brings only the result.
            LoginViewState.Splash(
                LoginProcessState.AuthDataObtained(
                    authResult,
                    (currentState.ssoProcessState as SSOProcessState.CustomTabReady).codeVerifier,
                ),
                currentState.payload,
            )
        } else {
            currentState.throwException("AuthDataObtained")
        }

    private fun transitionOnRestoreSession(
        user: User,
        sessionType: Session.Type,
        accessToken: String?,
        refreshToken: String?,
        currentState: ViewState,
    ): ViewState =
        if (currentState is LoginViewState.Idle) {
            LoginViewState.Splash(
                getProcessState(sessionType, user, accessToken, refreshToken),
                currentState.payload,
            )
        } else {
            currentState.throwException("RestoreSession")
        }

    private fun transitionOnReset(currentState: ViewState): ViewState =
        if (currentState is LoginViewState.Error || currentState is LoginViewState.SSO) {
            // Both the in-progress SSO data and any stored deeplink payload are discarded. Reset
            // from Idle, Splash, Environment or Success throws.
            LoginViewState.Idle(Payload.EMPTY)
        } else {
            currentState.throwException("Reset")
        }

    private fun transitionOnDeeplinkReceived(
        shareableLink: String,
        currentState: ViewState,
    ): ViewState =
        when (currentState) {
            is LoginViewState.Idle, is LoginViewState.SSO, is LoginViewState.Error ->
                LoginViewState.Idle(Payload(shareableLink))
            is LoginViewState.Splash -> currentState.copy(payload = Payload(shareableLink))
            is LoginViewState.Environment -> currentState.copy(payload = Payload(shareableLink))
            else -> currentState.throwException("ResetOnDeeplink")
        }

    private fun transitionOnShowError(
        errorTitle: String,
        errorMessage: String,
        currentState: ViewState,
    ): ViewState =
        when (currentState) {
            is LoginViewState.Idle,
            is LoginViewState.SSO,
            is LoginViewState.Splash,
            -> LoginViewState.Error(errorTitle, errorMessage)
            else -> currentState.throwException("ShowError")
        }

    /**
     * Only a Splash can move to Environment, which keeps the same process state and payload so
     * that ProceedToApp can still pass them on.
     */
    private fun transitionOnNotifyNonProduction(currentState: ViewState): ViewState =
        when (currentState) {
            !is LoginViewState.Splash -> currentState.throwException("NotifyNonProduction")
            else ->
                LoginViewState.Environment(currentState.loginProcessState, currentState.payload)
        }

    /**
     * Success takes the process state and payload from either Splash or Environment, so the
     * environment notice step is optional.
     */
    private fun transitionOnProceedToApp(currentState: ViewState): ViewState =
        when (currentState) {
            is LoginViewState.Splash -> LoginViewState.Success(
                currentState.loginProcessState,
                currentState.payload,
            )
            is LoginViewState.Environment -> LoginViewState.Success(
                currentState.loginProcessState,
                currentState.payload,
            )
            else -> currentState.throwException("ProceedToApp")
        }

    private fun getProcessState(
        sessionType: Session.Type,
        user: User,
        accessToken: String?,
        refreshToken: String?,
    ): LoginProcessState =
        if (sessionType == Session.Type.GUEST) {
            LoginProcessState.RestoredGuestSession
        } else {
            LoginProcessState.RestoredUserSession(user, accessToken!!, refreshToken!!)
        }

    /**
     * Returning Nothing lets handlers use this call as the value of an if or when branch, and lets
     * code after a failed type check smart-cast the state.
     */
    private fun ViewState.throwException(intentName: String): Nothing {
        throw IllegalStateException(
            """Intent: $intentName but previous state was $this"""
        )
    }
}
