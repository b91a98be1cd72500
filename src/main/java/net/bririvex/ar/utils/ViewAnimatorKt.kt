/*
 * Builds and plays Android animators for background fades, icon tints, text colors and view
 * height. Factory functions return unstarted animators, most of them built on createColorAnimator,
 * which blends ARGB ints and pushes each frame into the view. Callers pass a list of these to
 * playParallelAnimators or playSequentialAnimators, which overwrite each animator's duration, wrap
 * them in one AnimatorSet, attach the optional listeners and start it. Colors are read from app
 * resources through the animated view's context.
 */
@file:JvmName("ViewAnimatorKt")

package net.bririvex.ar.utils

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ArgbEvaluator
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.Context
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.graphics.drawable.DrawableCompat
import net.bririvex.ar.R

private const val ANIMATION_HALF_DURATION = 100L

private const val ANIMATION_DURATION = 200L

fun playParallelAnimators(
    onAnimatorStartListener: AnimatorStartListener? = null,
    parallelAnimatorsList: List<Animator>,
    onAnimatorEndListener: AnimatorEndListener? = null
) {
    // Every child is forced to 200 ms, so the whole set lasts 200 ms whatever durations were set
    // earlier, including the one createObjectAnimation presets.
    val set = AnimatorSet()
    set.playTogether(arrayListOf<Animator>().apply {
        parallelAnimatorsList.forEach {
            it.duration = ANIMATION_DURATION
            add(it)
        }
    })
    set.addListeners(onAnimatorStartListener, onAnimatorEndListener)
    set.start()
}

fun playSequentialAnimators(
    onAnimatorStartListener: AnimatorStartListener? = null,
    sequentialAnimatorsList: List<Animator>,
    onAnimatorEndListener: AnimatorEndListener? = null
) {
    // Each step gets 100 ms, so the set takes n × 100 ms; two animators finish together with a
    // single parallel run.
    val set = AnimatorSet()
    set.playSequentially(arrayListOf<Animator>().apply {
        sequentialAnimatorsList.forEach {
            it.duration = ANIMATION_HALF_DURATION
            add(it)
        }
    })
    set.addListeners(onAnimatorStartListener, onAnimatorEndListener)
    set.start()
}

private fun AnimatorSet.addListeners(
    onAnimatorStartListener: AnimatorStartListener?,
    onAnimatorEndListener: AnimatorEndListener?
) {
    // Listeners go on the set rather than its children, so the start callback fires once when the
    // set starts and the end callback once after the last child finishes.
    removeAllListeners()
    if (onAnimatorStartListener != null || onAnimatorEndListener != null) {
        onAnimatorStartListener?.let { addListener(it) }
        onAnimatorEndListener?.let { addListener(it) }
    }
}

fun createBackgroundFadeInAnimator(viewGroup: ViewGroup): ValueAnimator = with(viewGroup) {
    createColorAnimator(
        context.getTransparentColor(),
        context.getSemiTransparentColor()
    ) { setBackgroundColor(it.animatedValue as Int) }
}

fun createBackgroundFadeOutAnimator(viewGroup: ViewGroup) : ValueAnimator = with(viewGroup) {
    createColorAnimator(
        context.getSemiTransparentColor(),
        context.getTransparentColor()
    ) { setBackgroundColor(it.animatedValue as Int) }
}

fun createFadeInAnimator(imageView: ImageView): ValueAnimator = with(imageView) { createColorFadeInAnimator(context.getWhiteColor()) }

fun createColorRedFadeInAnimator(imageView: ImageView): ValueAnimator = with(imageView) { createColorFadeInAnimator(context.getRedColor()) }

/**
 * The tint is applied to the drawable held at each frame, blending from darker transparent black
 * up to endColor.
 */
private fun ImageView.createColorFadeInAnimator(endColor: Int): ValueAnimator {
    return createColorAnimator(
        context.getDarkerTransparentColor(),
        endColor
    ) { DrawableCompat.setTint(drawable, it.animatedValue as Int) }
}

fun createFadeOutAnimator(imageView: ImageView): ValueAnimator = with(imageView) { createColorFadeOutAnimator(context.getWhiteColor()) }

fun createColorRedFadeOutAnimator(imageView: ImageView): ValueAnimator = with(imageView) { createColorFadeOutAnimator(context.getRedColor()) }

private fun ImageView.createColorFadeOutAnimator(startColor: Int): ValueAnimator {
    return createColorAnimator(
        startColor,
        context.getDarkerTransparentColor()
    ) { DrawableCompat.setTint(drawable, it.animatedValue as Int) }
}

/**
 * The image swap runs only when the fade-out ends, so the old drawable fades away before the new
 * resource appears.
 */
fun createChangeDrawableFadeOutAnimator(imageView: ImageView, drawableId: Int) : ValueAnimator = with(imageView) {
    createFadeOutAnimator(this).apply {
        addListener(object : AnimatorEndListener {
            override fun onAnimationEnd(animation: Animator) {
                setImageResource(drawableId)
            }
        })
    }
}

/**
 * Each frame writes the new height into layoutParams and requests layout so the parent remeasures;
 * no duration is set here.
 */
fun createHeightAnimator(viewGroup: ViewGroup, startValue: Int, endValue: Int) = ValueAnimator.ofInt(startValue, endValue).apply {
    addUpdateListener {
        viewGroup.layoutParams.height = it.animatedValue as Int
        viewGroup.requestLayout()
    }
}

fun createColorAnimator(
    startColor: Int,
    endColor: Int,
    updateListener: ValueAnimator.AnimatorUpdateListener
) = ValueAnimator().apply {
    // The evaluator attaches to values already set, so it must follow setIntValues; otherwise the
    // ints would blend as plain numbers and mix channels instead of fading each ARGB channel.
    setIntValues(startColor, endColor)
    setEvaluator(ArgbEvaluator())
    addUpdateListener(updateListener)
}

/**
 * With one value the property animates from its current value to value.
 */
fun createObjectAnimation(imageView: ImageView, propertyName: String, value: Float) : ObjectAnimator {
    return ObjectAnimator.ofFloat(imageView, propertyName, value).setDuration(ANIMATION_DURATION)
}

fun createTextFadeInAnimator(textView: TextView) : ValueAnimator = with(textView) {
    createColorAnimator(context.getDarkerTransparentColor(),
        context.getWhiteColor()
    ) { setTextColor(it.animatedValue as Int) }
}

fun createTextFadeOutAnimator(textView: TextView) : ValueAnimator = with(textView) {
    createColorAnimator(
        context.getWhiteColor(),
        context.getDarkerTransparentColor()
    ) { setTextColor(it.animatedValue as Int) }
}

/**
 * Context.getColor resolves the resource against the context's theme.
 */
private fun Context.getWhiteColor() = getColor(R.color.white)

private fun Context.getRedColor() = getColor(R.color.red)

private fun Context.getTransparentColor() = getColor(R.color.colorTransparent)

private fun Context.getSemiTransparentColor() = getColor(R.color.blackSemiTransparent)

private fun Context.getDarkerTransparentColor() = getColor(R.color.darkerTransparentBlack)
