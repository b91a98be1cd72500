/*
 * Moves a guideline to a new percentage and animates the change. A ConstraintSet cloned from the
 * given layout resource gets the new guideline percent and is applied to this layout. A
 * ChangeBounds transition, with the optional listener attached, is then run through
 * TransitionManager on a Scene rooted at this layout.
 */
package net.bririvex.utils.extensions

import android.content.Context
import androidx.annotation.IdRes
import androidx.annotation.LayoutRes
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.transition.ChangeBounds
import androidx.transition.Scene
import androidx.transition.Transition
import androidx.transition.TransitionManager

/**
 * This command is intended to move a guideline and animate it through the animator the [TransitionManager]
 * around they provide.
 */
inline fun ConstraintLayout.moveGuideline(percent: Float, context: Context, @LayoutRes layoutId: Int,
                                   @IdRes guidelineId: Int, transitionListener: Transition.TransitionListener? = null) {
    ConstraintSet().apply {
        // Cloning from the layout resource rather than the live layout means any constraint
        // changes made at runtime are replaced by the resource's constraints.
        this.clone(context, layoutId)
        this.setGuidelinePercent(guidelineId, percent)
        this.applyTo(this@moveGuideline)
    }

    ChangeBounds().apply {
        transitionListener?.let {  addListener(it) }
    }.also {
        TransitionManager.go(Scene(this), it) }
}
