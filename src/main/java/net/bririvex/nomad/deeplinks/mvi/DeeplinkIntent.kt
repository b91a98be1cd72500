package net.bririvex.nomad.deeplinks.mvi

import android.net.Uri

import net.bririvex.architecture.mvi.Intent

/**
 * Intents driving the resolution of a deeplink.
 */
sealed class DeeplinkIntent : Intent {

    /**
     * Deeplink is obtained. We can start resolving it.
     */
    data class ResolveDeeplink(val deeplink: Uri) : DeeplinkIntent()

    /**
     * Sent when deeplink was resolved successfully. Transitions into 'done' state.
     */
    object ProceedOnSuccess : DeeplinkIntent()

    /**
     * Sent when deeplink could not be resolved. Transitions into 'error' state.
     */
    data class ProceedOnError(val deeplinkErrorMessage: DeeplinkErrorMessage) : DeeplinkIntent()
}
