package net.bririvex.nomad.account.toolbar

/** Communicates with ToolbarInitializers. */
interface ToolbarCommunicator {

    /** Called when the fullscreen button is pressed. */
    fun onFullscreenButtonPressed()

    /** Returns true if the fullscreen button should be shown. */
    fun shouldShowFullscreenButton(): Boolean
}
