/*
 * Declares the screen-capture view, which animates buttons and shows saved-file toasts, and the
 * presenter, which captures images or video and switches modes.
 */
package net.bririvex.ar.screencapture

import com.google.ar.sceneform.ArSceneView

interface ScreenCaptureContract {

    interface View {

        fun animateCreatingScreenshot()

        fun animateTogglingVideoIcons()

        fun animateSwitchingScreenCaptureMode(screenCaptureMode: ScreenCaptureMode)

        fun showFileSavedToast(fileName: String)
    }

    interface Presenter {

        fun makeScreenshotOrVideo(arSceneView: ArSceneView)

        fun switchScreenCaptureMode()

        fun isRecordingVideo(): Boolean
    }
}
