/*
 * A bottom bar that opens and closes a light-options panel with animations, and passes
 * screen-capture animations on to its child ScreenCaptureContainer. The toggle button gets no
 * click handler here until enable() is called; after that, each click runs showMenu or hideMenu
 * depending on isMenuOpen. Both paths start two animation sets. The parallel set covers the
 * background, the panel height, the scale text and the capture buttons. The sequential set swaps
 * the toggle icon. The toggle button is disabled when the animations start and enabled again when
 * the icon swap ends. Capture buttons are disabled when the menu opens and enabled again only when
 * the close finishes.
 */
package net.bririvex.ar.menu

import android.animation.Animator
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.Chronometer
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.graphics.drawable.DrawableCompat

import net.bririvex.ar.R
import net.bririvex.ar.screencapture.ScreenCaptureAnimator
import net.bririvex.ar.screencapture.ScreenCaptureContainer
import net.bririvex.ar.screencapture.ScreenCaptureMode
import net.bririvex.ar.utils.AnimatorEndListener
import net.bririvex.ar.utils.AnimatorStartListener
import net.bririvex.ar.utils.createBackgroundFadeInAnimator
import net.bririvex.ar.utils.createBackgroundFadeOutAnimator
import net.bririvex.ar.utils.createChangeDrawableFadeOutAnimator
import net.bririvex.ar.utils.createFadeInAnimator
import net.bririvex.ar.utils.createFadeOutAnimator
import net.bririvex.ar.utils.createHeightAnimator
import net.bririvex.ar.utils.createTextFadeInAnimator
import net.bririvex.ar.utils.createTextFadeOutAnimator
import net.bririvex.ar.utils.playParallelAnimators
import net.bririvex.ar.utils.playSequentialAnimators

class BottomControlsContainer(context : Context, attributeSet: AttributeSet)
    : ConstraintLayout(context, attributeSet), ScreenCaptureAnimator {

    /**
     * Each child view is looked up through findViewById on every access instead of being stored in
     * a field.
     */
    private val screenCaptureContainer
        get() = findViewById<ScreenCaptureContainer>(R.id.screenCaptureContainer)

    /**
     * Set at the start of showMenu and hideMenu, before any animation runs, so it holds the target
     * state rather than what is on screen.
     */
    var isMenuOpen = false
        private set

    /**
     * Computed on first use and then reused as both the open height and the collapse start height.
     */
    private val menuHeight by lazy { getMenuHeight(context) }
    private val lightOptionsButton get() = findViewById<ImageView>(R.id.lightOptionsButton)
    private val lightOptionsContainer get() = findViewById<ViewGroup>(R.id.lightOptionsContainer)
    private val scaleView get() = findViewById<TextView>(R.id.scaleView)

    private fun toggleLightOptions() {
        if (isMenuOpen) {
            hideMenu()
        } else {
            showMenu()
        }
    }

    private fun showMenu() {
        isMenuOpen = true
        // The panel must become VISIBLE here so that its height animation from 0 to menuHeight can
        // be seen; the capture buttons are disabled for as long as the menu is open.
        val startListener = object : AnimatorStartListener {
            override fun onAnimationStart(animation: Animator?) {
                lightOptionsButton.isEnabled = false
                screenCaptureContainer.disableButtons()
                lightOptionsContainer.visibility = View.VISIBLE
            }
        }
        playParallelAnimators(startListener, listOf(
                createBackgroundFadeInAnimator(this),
                createHeightAnimator(lightOptionsContainer, 0, menuHeight),
                createTextFadeOutAnimator(scaleView),
                screenCaptureContainer.animateScreenshotButton { createFadeOutAnimator(it) },
                screenCaptureContainer.animateVideoButtonOnMenuShow()
        ), null)

        // The icon fades out while changing to the collapse arrow, then fades back in; the end
        // listener re-enables the toggle, which the start listener of the parallel set disabled.
        playSequentialAnimators(null, listOf(
                createChangeDrawableFadeOutAnimator(
                        lightOptionsButton,
                        R.drawable.ic_expand_less
                ),
                createFadeInAnimator(lightOptionsButton)
        ), object : AnimatorEndListener {
            override fun onAnimationEnd(animation: Animator?) {
                lightOptionsButton.isEnabled = true
            }
        })
    }

    /**
     * Public, so callers can close the menu directly; calling it while already closed still
     * replays the collapse from menuHeight to 0.
     */
    fun hideMenu() {
        isMenuOpen = false
        val startListener = object : AnimatorStartListener {
            override fun onAnimationStart(animation: Animator?) {
                lightOptionsButton.isEnabled = false
            }
        }
        playParallelAnimators(startListener, listOf(
                createBackgroundFadeOutAnimator(this),
                createHeightAnimator(lightOptionsContainer, menuHeight, 0),
                createTextFadeInAnimator(scaleView),
                screenCaptureContainer.animateScreenshotButton { createFadeInAnimator(it) },
                screenCaptureContainer.animateVideoButtonOnMenuHide()
        ), null)

        playSequentialAnimators(null, listOf(
                createChangeDrawableFadeOutAnimator(lightOptionsButton, R.drawable.ic_lights),
                createFadeInAnimator(lightOptionsButton)
        ), object : AnimatorEndListener {
            // The panel is hidden and the capture buttons are re-enabled only after the icon
            // sequence ends, so the collapse stays visible while it runs.
            override fun onAnimationEnd(animation: Animator?) {
                lightOptionsButton.isEnabled = true
                screenCaptureContainer.enableButtons()
                lightOptionsContainer.visibility = View.INVISIBLE
            }
        })
    }


    /**
     * Must run before the toggle responds to clicks; it tints the icon white, attaches the toggle
     * handler and sets up the capture buttons.
     */
    fun enable() {
        DrawableCompat.setTint(lightOptionsButton.drawable, context.getColor(R.color.white))

        lightOptionsButton.setOnClickListener { toggleLightOptions() }

        lightOptionsButton.isEnabled = true
        lightOptionsButton.visibility = VISIBLE

        screenCaptureContainer.setupScreenCaptureButtons()
    }

    /**
     * The ScreenCaptureAnimator methods forward their arguments unchanged to the capture
     * container.
     */
    override fun animateCreatingScreenshot() {
        screenCaptureContainer.animateCreatingScreenshot()
    }

    override fun animateTogglingVideoIcons(chronometer: Chronometer) {
        screenCaptureContainer.animateTogglingVideoIcons(chronometer)
    }

    override fun animateSwitchingScreenCaptureMode(screenCaptureMode: ScreenCaptureMode) {
        screenCaptureContainer.animateSwitchingScreenCaptureMode(screenCaptureMode)
    }
}
