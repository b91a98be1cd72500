/*
 * Checks LoginReducer.transition, which takes an intent and the current view state and returns the
 * next state. It pairs intents with states that refuse them, each expecting an
 * IllegalStateException, and follows a link payload through the guest path, a new deeplink and a
 * reset.
 */
package net.bririvex.nomad.login.mvi

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

/** The sign-in state machine's rules: where an intent is refused, and what a link or a reset keeps. */
class LoginReducerTest {

    private val reducer = LoginReducer()
    private val link = Payload("http://127.0.0.1:8642/links/abc/")

    @Test
    fun intentsOutsideTheirStatesAreRefused() {
        // Each block sends an intent in a state that refuses it: a guest start during SSO, a
        // proceed from Idle, and a second error while an error is already shown.
        assertThrows(IllegalStateException::class.java) {
            reducer.transition(LoginIntent.StartGuestLogin, LoginViewState.SSO(SSOProcessState.StartedLogin, Payload.EMPTY))
        }
        assertThrows(IllegalStateException::class.java) {
            reducer.transition(LoginIntent.ProceedToApp, LoginViewState.Idle(Payload.EMPTY))
        }
        assertThrows(IllegalStateException::class.java) {
            reducer.transition(LoginIntent.ShowError("t", "m"), LoginViewState.Error("t", "m"))
        }
    }

    @Test
    fun aLinkSurvivesTheGuestPathButNotAReset() {
        val splash = reducer.transition(LoginIntent.StartGuestLogin, LoginViewState.Idle(link))
        assertEquals(LoginViewState.Success(LoginProcessState.StartedGuest, link), reducer.transition(LoginIntent.ProceedToApp, splash))
        // A deeplink on the splash keeps StartedGuest and replaces only the payload.
        val later = reducer.transition(LoginIntent.DeeplinkReceived("other"), splash)
        assertEquals(LoginViewState.Splash(LoginProcessState.StartedGuest, Payload("other")), later)
        // Unlike ProceedToApp, which carried the link into Success, Reset from SSO drops it to
        // Payload.EMPTY.
        assertEquals(LoginViewState.Idle(Payload.EMPTY), reducer.transition(LoginIntent.Reset, LoginViewState.SSO(SSOProcessState.StartedLogin, link)))
    }
}
