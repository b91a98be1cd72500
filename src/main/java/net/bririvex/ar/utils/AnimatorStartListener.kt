/*
 * Animator listener with no-op repeat, end and cancel callbacks, so an implementer only has to
 * provide onAnimationStart.
 */
package net.bririvex.ar.utils

import android.animation.Animator

interface AnimatorStartListener: Animator.AnimatorListener {
    override fun onAnimationRepeat(animation: Animator?) {
        // Do nothing.
    }

    override fun onAnimationEnd(animation: Animator?) = Unit

    override fun onAnimationCancel(animation: Animator?) {
        // Do nothing.
    }
    
}
