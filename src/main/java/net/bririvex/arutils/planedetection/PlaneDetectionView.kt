/*
 * Starts the phone motion animation each time this view attaches, moving the view within the
 * activity's content root.
 */
package net.bririvex.arutils.planedetection

import android.app.Activity
import android.content.Context
import android.util.AttributeSet
import android.view.ViewGroup
import android.view.animation.Animation
import androidx.appcompat.widget.AppCompatImageView

/**
 * An [AppCompatImageView] that starts an endlessly repeating [PhoneMotionAnimation]
 * when it is attached to the window.
 */
class PlaneDetectionView(
    context: Context,
    attrs: AttributeSet,
) : AppCompatImageView(context, attrs) {


    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        // Clearing first removes any animation left from an earlier attachment before a new one is
        // set.
        clearAnimation()
        try {
            // If the context is not an Activity, the cast throws, the catch below ends the method,
            // and no animation starts.
            val root = ((context as Activity).findViewById(android.R.id.content) as ViewGroup)

        val animation = PhoneMotionAnimation(root, this)
        animation.repeatCount = Animation.INFINITE
        animation.duration = ANIMATION_SPEED_MS

        animation.startOffset = 1000
        animation.let {
            setAnimation(it)
        }
        startAnimation(animation)

        } catch (e: Exception) {
        }
    }

    companion object{
        private const val ANIMATION_SPEED_MS : Long= 2500

    }
}
