/*
 * Models the login screen as a closed set of view states, so a `when` over them can be exhaustive.
 * Every case except Error carries a Payload, and SSO, Splash, Environment and Success also carry
 * process sub-state.
 */
package net.bririvex.nomad.login.mvi

import net.bririvex.architecture.mvi.ViewState

sealed class LoginViewState : ViewState {
    data class Idle(
        val payload: Payload
    ) : LoginViewState()

    data class SSO(
        val ssoProcessState: SSOProcessState,
        val payload: Payload
    ) : LoginViewState()

    data class Splash(
        val loginProcessState: LoginProcessState,
        val payload: Payload
    ) : LoginViewState()

    /**
     * Error has no Payload, so a shareable link is not held in this state.
     */
    data class Error(
        val errorTitle: String,
        val errorMessage: String
    ) : LoginViewState()

    data class Environment(
        val loginProcessState: LoginProcessState,
        val payload: Payload
    ) : LoginViewState()

    data class Success(
        val loginProcessState: LoginProcessState,
        val payload: Payload
    ) : LoginViewState()
}
