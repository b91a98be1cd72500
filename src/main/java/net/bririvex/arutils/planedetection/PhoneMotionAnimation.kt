/*
 * Moves a view around an ellipse once per animation cycle. Its position is recomputed from the
 * interpolated time on every frame.
 */
package net.bririvex.arutils.planedetection

import android.view.View
import android.view.animation.Animation
import android.view.animation.Transformation
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/**
 * An animation that moves the phone image view along an ellipse inside the container view.
 */
class PhoneMotionAnimation(
    private val containerView: View,
    private val phoneImageView: View
) : Animation() {
    override fun applyTransformation(interpolatedTime: Float,
                                     transformation: Transformation) {
        val w = phoneImageView.width.toFloat()
        val radius = 25f * phoneImageView.resources.displayMetrics.density
        // Adding HALF_PI makes the cycle start where sin is 1, which is the ellipse's lowest point
        // on screen.
        val angle = TWO_PI * interpolatedTime + HALF_PI

        // The horizontal radius is twice the vertical one, 50 dp against 25 dp, which makes the
        // path an ellipse. Subtracting half the view width below centres the view on that x.
        val x = radius * 2f * cos(angle).toFloat() + containerView.width / 1.8f
        val y = radius * sin(angle).toFloat() + containerView.height / 2.1f -
                phoneImageView.height / 2f
        phoneImageView.x = x - w / 2.0f
        phoneImageView.y = y

        phoneImageView.invalidate()
    }

    companion object {
        private const val HALF_PI = PI.toFloat() / 2.0f
        private const val TWO_PI = PI.toFloat() * 2.0f
    }
}
