package net.bririvex.nomad.deeplinks.mvi

import android.net.Uri

import net.bririvex.architecture.mvi.ViewState

/**
 * States of the deeplink view.
 */
sealed class DeeplinkViewState : ViewState {

    /**
     * Initial state before a deeplink is obtained.
     */
    object Idle : DeeplinkViewState()

    /**
     * A new deeplink is received and should be resolved.
     */
    data class DeeplinkObtained(val deeplink: Uri) : DeeplinkViewState()

    /**
     * Final state where we were able to process the deeplink.
     */
    object DeeplinkResolved : DeeplinkViewState()

    /**
     * State that represents an error when attempting to process the deeplink.
     */
    data class DeeplinkError(val errorMessage: DeeplinkErrorMessage) : DeeplinkViewState()
}
