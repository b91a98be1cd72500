/*
 * Animator listener with no-op repeat, cancel and start callbacks, so an implementer only has to
 * provide onAnimationEnd.
 */
package net.bririvex.ar.utils

import android.animation.Animator

interface AnimatorEndListener : Animator.AnimatorListener {
    override fun onAnimationRepeat(animation: Animator?) {
        // Do nothing.
    }

    override fun onAnimationCancel(animation: Animator?) {
        // Do nothing.
    }

    override fun onAnimationStart(animation: Animator?) {
       // Do nothing.
    }
}
