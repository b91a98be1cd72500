/*
 * Capture states; the video button's tag holds the two video states.
 */
package net.bririvex.ar.screencapture

enum class ScreenCaptureMode {
    PHOTO, VIDEO_IDLE, VIDEO_RECORDING
}
