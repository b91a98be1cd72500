/*
 * Extension functions that show, hide and swap views with animation in two ways. showAnimated and
 * hideAnimated fade alpha through the view's ViewPropertyAnimator. The slide and drawable helpers
 * instead load an Animation resource through animateView, whose start and end hooks run the
 * caller's lambdas to set visibility or clear the animation.
 */
@file:JvmName("ViewAnimationExtensions")

package net.bririvex.widgets

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.graphics.drawable.Drawable
import android.view.View
import android.view.ViewPropertyAnimator
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ImageView
import androidx.annotation.AnimRes

/**
 * Milliseconds, used only by the two alpha fades; resource animations take their timing from their
 * XML.
 */
const val ANIMATION_DURATION = 300L

fun View.showAnimated() {
    visibility = View.VISIBLE
    // Alpha is not reset first, so the fade starts from the current value: after hideAnimated it
    // runs from 0 to 1, while on an already opaque view nothing visibly changes.
    animate()
        .alpha(1f)
        .setDuration(ANIMATION_DURATION)
        .setListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                visibility = View.VISIBLE
            }
        })
}

/**
 * Returns the animator so callers can chain or cancel it; GONE at the end also removes the view
 * from layout.
 */
fun View.hideAnimated(): ViewPropertyAnimator =
    this.animate()
        .alpha(0f)
        .setDuration(ANIMATION_DURATION)
        .setListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                visibility = View.GONE
            }
        })

fun View.slideInRightAnimated() = performShowingAnimation(R.anim.slide_in_right)

fun View.slideInLeftAnimated() = performShowingAnimation(R.anim.slide_in_left)

fun View.performShowingAnimation(@AnimRes animationResource: Int) = animateView(
    animationResource,
    onAnimationStartAction = { visibility = View.VISIBLE },
    onAnimationEndAction = { clearAnimation() }
)

fun View.slideOutLeftAnimated() = performHidingAnimation(R.anim.slide_out_left)

fun View.slideOutRightAnimated() = performHidingAnimation(R.anim.slide_out_right)

fun View.performHidingAnimation(@AnimRes animationResource: Int) = animateView(
    animationResource,
    onAnimationEndAction = {
        clearAnimation()
        visibility = View.INVISIBLE
    }
)

fun ImageView.changeDrawableAnimated(
    newDrawable: Drawable,
    onAnimationEndAction: () -> Unit = {}
) =
    animateView(
        R.anim.fade_out,
        onAnimationEndAction = {
            setImageDrawable(newDrawable)
            this.startAnimation(
                AnimationUtils.loadAnimation(
                    this.context,
                    R.anim.fade_in
                )
            )
            onAnimationEndAction()
        }
    )

fun View.animateView(
    @AnimRes animationResource: Int,
    onAnimationStartAction: () -> Unit = {},
    onAnimationEndAction: () -> Unit = {}
) =
    startAnimation(
        AnimationUtils.loadAnimation(
            this.context,
            animationResource
        ).apply {
            // A new Animation is loaded on each call, so this listener serves only this run;
            // repeat events fall through to the no-op delegate.
            setAnimationListener(
                object : Animation.AnimationListener by emptyAnimationListener {
                    override fun onAnimationStart(animation: Animation?) {
                        onAnimationStartAction()
                    }

                    override fun onAnimationEnd(animation: Animation?) {
                        onAnimationEndAction()
                    }
                }
            )
        }
    )

/**
 * No-op listener used as a delegate so animateView overrides only start and end.
 */
val emptyAnimationListener = object : Animation.AnimationListener {
    override fun onAnimationRepeat(animation: Animation) = Unit
    override fun onAnimationEnd(animation: Animation) = Unit
    override fun onAnimationStart(animation: Animation) = Unit
}
