/*
 * Computes the next deeplink view state from an intent and the current state as a one-way flow.
 * Idle moves to DeeplinkObtained on ResolveDeeplink, and DeeplinkObtained moves to
 * DeeplinkResolved or DeeplinkError on the two proceed intents. Any other pairing throws
 * IllegalStateException, so callers must send ResolveDeeplink first and then one outcome. No
 * transition leads back to Idle.
 */
package net.bririvex.nomad.deeplinks.mvi

import android.net.Uri

import net.bririvex.architecture.mvi.Intent
import net.bririvex.architecture.mvi.Reducer
import net.bririvex.architecture.mvi.ViewState

/**
 * Reducer for the deeplink view states.
 */
class DeeplinkReducer : Reducer {

    /**
     * Intents that are not DeeplinkIntent fall to the else branch and throw rather than leaving
     * the state unchanged.
     */
    override fun <T : Intent> transition(intent: T, currentState: ViewState): ViewState {
        return when (intent) {
            is DeeplinkIntent.ResolveDeeplink -> transitionOnResolveDeeplink(intent.deeplink, currentState)
            is DeeplinkIntent.ProceedOnSuccess -> transitionOnProceedOnSuccess(currentState)
            is DeeplinkIntent.ProceedOnError -> transitionOnProceedOnError(intent.deeplinkErrorMessage, currentState)
            else -> throw IllegalStateException("Illegal intent in when expression: $intent")
        }
    }

    /**
     * A second ResolveDeeplink throws because the state is then DeeplinkObtained, not Idle.
     */
    private fun transitionOnResolveDeeplink(deeplink: Uri, currentState: ViewState): ViewState {
        // Previous state has to be idle. Otherwise throw exception.
        if (currentState !is DeeplinkViewState.Idle) {
            throwException("ResolveDeeplink", currentState)
        }
        return DeeplinkViewState.DeeplinkObtained(deeplink)
    }

    private fun transitionOnProceedOnSuccess(currentState: ViewState): ViewState {
        // Previous state has to be resolving a deeplink. Otherwise throw exception.
        if (currentState !is DeeplinkViewState.DeeplinkObtained) {
            throwException("ProceedOnSuccess", currentState)
        }
        return DeeplinkViewState.DeeplinkResolved
    }

    private fun transitionOnProceedOnError(errorMessage: DeeplinkErrorMessage, currentState: ViewState): ViewState {
        // Previous state has to be resolving a deeplink. Otherwise throw exception.
        if (currentState !is DeeplinkViewState.DeeplinkObtained) {
            throwException("ProceedOnError", currentState)
        }
        return DeeplinkViewState.DeeplinkError(errorMessage)
    }

    /**
     * Returning Nothing lets the compiler treat each guard branch as an exit, so the returns after
     * them need no else.
     */
    private fun throwException(intentName: String, currentState: ViewState): Nothing {
        throw IllegalStateException("Intent: $intentName but previous state was $currentState")
    }
}
