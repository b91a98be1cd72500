/*
 * Builds the screenshot and video capture buttons and animates their state changes. A mode switch
 * swaps the two buttons' x positions and scales them, leaving one at full size and opaque and the
 * other at 0.8 and dimmed. The video button's tag holds VIDEO_IDLE or VIDEO_RECORDING;
 * setupScreenCaptureButtons sets it to idle, and each icon toggle flips it when it ends. The icon
 * choice, the chronometer and the red-or-plain fade choice all depend on that tag. Buttons are
 * disabled while an animation runs and re-enabled in its end listener.
 */
package net.bririvex.ar.screencapture

import android.animation.Animator
import android.animation.ValueAnimator
import android.content.Context
import android.os.SystemClock
import android.util.AttributeSet
import android.view.View
import android.view.animation.AlphaAnimation
import android.widget.Chronometer
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import net.bririvex.ar.R
import net.bririvex.ar.utils.AnimatorEndListener
import net.bririvex.ar.utils.AnimatorStartListener
import net.bririvex.ar.utils.createChangeDrawableFadeOutAnimator
import net.bririvex.ar.utils.createColorRedFadeInAnimator
import net.bririvex.ar.utils.createColorRedFadeOutAnimator
import net.bririvex.ar.utils.createFadeInAnimator
import net.bririvex.ar.utils.createFadeOutAnimator
import net.bririvex.ar.utils.createObjectAnimation
import net.bririvex.ar.utils.playParallelAnimators
import net.bririvex.ar.utils.playSequentialAnimators

private const val SCALEX: String = "scaleX"
private const val SCALEY: String = "scaleY"
/**
 * Public scale for the inactive button; animateCreatingScreenshot also uses it as a target alpha.
 */
const val SCALE_DOWN = 0.8f
private const val SCALE_NORMAL = 1.0f
/**
 * Animates the absolute x position, not translationX, so the buttons take each other's places.
 */
private const val TRANSLATION_PROPERTY_NAME = "x"
/**
 * Both alpha values use ImageView.imageAlpha's 0–255 range.
 */
private const val ALPHA_SEMI_TRANSPARENT = 150
private const val ALPHA_OPAQUE = 255

class ScreenCaptureContainer(context: Context, attributeSet: AttributeSet) : ConstraintLayout(context, attributeSet),
    ScreenCaptureAnimator {

    /**
     * Looked up again on every access; no reference is cached.
     */
    val screenshotButton: ImageView
        get() = findViewById(R.id.screenshotButton)

    val videoRecordingButton: ImageView
        get() = findViewById(R.id.videoRecordingButton)

    /**
     * For PHOTO the screenshot button shrinks and the video button grows; VIDEO_IDLE does the
     * reverse; VIDEO_RECORDING does nothing.
     */
    override fun animateSwitchingScreenCaptureMode(screenCaptureMode: ScreenCaptureMode) {
        when (screenCaptureMode) {
            ScreenCaptureMode.PHOTO ->
                animateScreenCaptureSwitch(
                    screenshotButton,
                    videoRecordingButton
                )
            ScreenCaptureMode.VIDEO_IDLE ->
                animateScreenCaptureSwitch(
                    videoRecordingButton,
                    screenshotButton
                )
            else -> {}
        }
    }

    /**
     * Decides from the tag before the animation and commits the new state only in the end
     * listener. For example, from idle: the icon becomes ic_stop_video, the fade-in is red, the
     * chronometer restarts at zero, the tag becomes VIDEO_RECORDING and screenshots are disabled.
     */
    override fun animateTogglingVideoIcons(chronometer: Chronometer) {
        videoRecordingButton.isEnabled = false
        val isRecordingVideo = isCurrentlyRecordingVideo()
        val newIcon = chooseNewIcon(isRecordingVideo)
        val animatorSet = listOf(
            createChangeDrawableFadeOutAnimator(
                videoRecordingButton,
                newIcon
            ),
            createProperFadeInAnimator(
                videoRecordingButton,
                !isRecordingVideo
            )
        )
        playSequentialAnimators(null, animatorSet, object : AnimatorEndListener {
            override fun onAnimationEnd(animation: Animator) {
                prepare(chronometer, isRecordingVideo)
                // Reads the tag before this line changes it, so the value flips.
                videoRecordingButton.tag = oppositeVideoMode()
                // Screenshots are allowed again only once recording has stopped.
                screenshotButton.isEnabled = isRecordingVideo
                videoRecordingButton.isEnabled = true
            }
        })
    }

    override fun animateCreatingScreenshot() {
        // Fades the screenshot button's alpha from 1.0 to 0.8.
        screenshotButton.startAnimation(AlphaAnimation(1.0f, SCALE_DOWN))
    }

    /**
     * If this never runs, the tag stays unset and is read as not recording.
     */
    fun setupScreenCaptureButtons() {
        enable(screenshotButton)
        setupNotActiveButton(videoRecordingButton)
    }

    /**
     * Passes the screenshot button to the given factory and returns that factory's animator.
     */
    fun animateScreenshotButton(animator: (ImageView) -> ValueAnimator): ValueAnimator {
        return animator(screenshotButton)
    }

    /**
     * While recording, the red variant is used so the button keeps its recording tint.
     */
    fun animateVideoButtonOnMenuShow(): ValueAnimator {
        return createProperFadeOutAnimator(
            videoRecordingButton,
            isCurrentlyRecordingVideo()
        )
    }

    fun animateVideoButtonOnMenuHide(): ValueAnimator {
        return createProperFadeInAnimator(
            videoRecordingButton,
            isCurrentlyRecordingVideo()
        )
    }

    /**
     * Both buttons share one listener, which must tell them apart by the view it receives.
     */
    fun setOnTouchListenerToCaptureButtons(onTouchListener: IconTouchListener) {
        screenshotButton.setOnTouchListener(onTouchListener)
        videoRecordingButton.setOnTouchListener(onTouchListener)
    }

    fun enableButtons() {
        screenshotButton.isEnabled = true
        videoRecordingButton.isEnabled = true
    }

    fun disableButtons() {
        screenshotButton.isEnabled = false
        videoRecordingButton.isEnabled = false
    }

    /**
     * The first argument ends at scale 0.8 with semi-transparent alpha, and the second ends at 1.0
     * and opaque. Scaling and translation are started as two separate groups.
     */
    private fun animateScreenCaptureSwitch(biggerImageView: ImageView, smallerImageView: ImageView) {
        playParallelAnimators(object : AnimatorStartListener {
            override fun onAnimationStart(animation: Animator) {
                biggerImageView.isEnabled = false
                smallerImageView.isEnabled = false
            }

        }, animateScaling(biggerImageView, smallerImageView))

        playParallelAnimators(null, animateTranslation(biggerImageView, smallerImageView),
            object : AnimatorEndListener {
                override fun onAnimationEnd(animation: Animator) {
                    smallerImageView.isEnabled = true
                    biggerImageView.isEnabled = true
                    smallerImageView.imageAlpha = ALPHA_OPAQUE
                    biggerImageView.imageAlpha = ALPHA_SEMI_TRANSPARENT
                }
            })
    }

    private fun animateScaling(
        biggerImageView: ImageView,
        smallerImageView: ImageView
    ): List<Animator> {
        return listOf(
            createObjectAnimation(
                biggerImageView,
                SCALEX,
                SCALE_DOWN
            ), createObjectAnimation(
                biggerImageView,
                SCALEY,
                SCALE_DOWN
            ), createObjectAnimation(
                smallerImageView,
                SCALEX,
                SCALE_NORMAL
            ), createObjectAnimation(
                smallerImageView,
                SCALEY,
                SCALE_NORMAL
            )
        )
    }

    private fun animateTranslation(
        biggerImageView: ImageView,
        smallerImageView: ImageView
    ): List<Animator> {
        // Target positions are read now, before anything moves, so the two buttons swap places
        // exactly.
        return listOf(
            createObjectAnimation(
                biggerImageView,
                TRANSLATION_PROPERTY_NAME,
                smallerImageView.x
            ),
            createObjectAnimation(
                smallerImageView,
                TRANSLATION_PROPERTY_NAME,
                biggerImageView.x
            )
        )
    }

    private fun enable(imageView: ImageView) {
        imageView.isEnabled = true
        imageView.visibility = View.VISIBLE
    }

    /**
     * Puts the video button in its inactive look and marks it idle.
     */
    private fun setupNotActiveButton(videoRecordingButton: ImageView) {
        videoRecordingButton.imageAlpha = ALPHA_SEMI_TRANSPARENT
        videoRecordingButton.tag = ScreenCaptureMode.VIDEO_IDLE
        videoRecordingButton.scaleX = SCALE_DOWN
        videoRecordingButton.scaleY = SCALE_DOWN
        enable(videoRecordingButton)
    }

    private fun createProperFadeInAnimator(
        imageView: ImageView,
        isRecordingVideo: Boolean
    ): ValueAnimator {
        // Red when the button shows or is entering recording.
        return if (isRecordingVideo) createColorRedFadeInAnimator(imageView) else
            createFadeInAnimator(imageView)
    }

    private fun createProperFadeOutAnimator(
        imageView: ImageView,
        isRecordingVideo: Boolean
    ): ValueAnimator {
        return if (isRecordingVideo) createColorRedFadeOutAnimator(imageView) else
            createFadeOutAnimator(imageView)
    }

    /**
     * While recording, the next icon is the camera that starts recording again; while idle, it is
     * the stop icon.
     */
    private fun chooseNewIcon(isRecordingVideo: Boolean): Int {
        return if (isRecordingVideo)
            R.drawable.ic_video_camera
        else R.drawable.ic_stop_video
    }

    /**
     * Starting resets the base to now, so the displayed time counts from zero.
     */
    private fun prepare(chronometer: Chronometer, shouldStopRecordingVideo: Boolean) {
        if (shouldStopRecordingVideo) {
            chronometer.visibility = View.GONE
            chronometer.stop()
        } else {
            chronometer.visibility = View.VISIBLE
            chronometer.base = SystemClock.elapsedRealtime()
            chronometer.start()
        }
    }

    private fun oppositeVideoMode(): ScreenCaptureMode {
        return if (isCurrentlyRecordingVideo()) ScreenCaptureMode.VIDEO_IDLE else ScreenCaptureMode.VIDEO_RECORDING
    }

    // The video button's tag holds its current video mode.
    private fun isCurrentlyRecordingVideo(): Boolean {
        return videoRecordingButton.tag == ScreenCaptureMode.VIDEO_RECORDING
    }
}
