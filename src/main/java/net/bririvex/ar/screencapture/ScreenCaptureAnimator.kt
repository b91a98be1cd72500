package net.bririvex.ar.screencapture

import android.widget.Chronometer

/**
 * Visual controller performing the animations of screen capturing
 */
interface ScreenCaptureAnimator {

    /**
     * Performs an animation of taking a screenshot
     */
    fun animateCreatingScreenshot()

    /**
     * Toggles video icons' visibility
     */
    fun animateTogglingVideoIcons(chronometer: Chronometer)

    /**
     * Performs an animation of presenting selected mode
     */
    fun animateSwitchingScreenCaptureMode(screenCaptureMode: ScreenCaptureMode)
}
