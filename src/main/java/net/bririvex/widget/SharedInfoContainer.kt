/*
 * Shows a row of overlapping circular avatar images for a list of users, with a "..." image in
 * place of any users past the third. fillWithUsers clears the layout and walks the users in order.
 * Each ImageView is built, inserted and then constrained against the view added just before it,
 * whose id is carried forward in previousViewID. The constraint set is cloned from the current
 * layout each time, so earlier placements are kept as images are added.
 */
package net.bririvex.widget

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet

import net.bririvex.nomad.R
import net.bririvex.nomad.shared.ui.UIUserModel
import net.bririvex.utils.GravatarUtils

class SharedInfoContainer(context: Context, attrSet: AttributeSet) : ConstraintLayout(context, attrSet) {

    companion object {
        /**
         * With five users, indices 0 to 2 get avatars, index 3 gets the "..." image and index 4 is
         * never reached.
         */
        private const val MAX_CAPACITY = 3
    }

    fun fillWithUsers(users: List<UIUserModel>) {
        removeAllViews()

        // -1 means no image has been placed yet, so the first image is pinned to the container's
        // start with no margin.
        var previousViewID: Int = -1

        users.forEachIndexed { index, UIUserModel ->
            if (index >= MAX_CAPACITY) {
                GravatarUtils.addStringToImageView("...", addImageViewToContainer(previousViewID, index))
                // A non-local return out of fillWithUsers, so nothing follows the overflow image.
                return
            }

            previousViewID = addImageViewToContainer(previousViewID, index).apply {
                GravatarUtils.addGravatarToImageView(this, UIUserModel.email, UIUserModel.fullName)
            }.id
        }
    }

    private fun addImageViewToContainer(previousViewID: Int, index: Int): ImageView {

        buildImageView(context).apply {
            // Inserted at child index 0, so each new image goes first in the child list; which
            // image is drawn on top is set by elevation in buildConstraints.
            this@SharedInfoContainer.addView(this, 0)
        }.let {
            val constraints = buildConstraints(it, previousViewID, context, index)

            constraints.applyTo(this)

            return it
        }
    }

    private fun buildImageView(context: Context): ImageView {
        return ImageView(context).apply {
            id = View.generateViewId()
            val size = context.resources.getDimension(R.dimen.gravatar_size).toInt()
            layoutParams = ConstraintLayout.LayoutParams(size, size)
            background = context.getDrawable(R.drawable.border_circle_white)
            val borderSize = context.resources.getDimension(R.dimen.gravatar_border_size).toInt()
            setPadding(borderSize, borderSize, borderSize, borderSize)
        }
    }

    private fun buildConstraints(toApply: ImageView, previousViewByID: Int, context: Context, index: Int): ConstraintSet {
        val constraints = ConstraintSet()
        constraints.clone(this)

        constraints.connect(toApply.id, ConstraintSet.TOP, this.id, ConstraintSet.TOP, 0)
        constraints.connect(toApply.id, ConstraintSet.BOTTOM, this.id, ConstraintSet.BOTTOM, 0)

        val constraint = if (previousViewByID == -1) {
            this.id
        } else {
            previousViewByID
        }

        val margin = if (previousViewByID == -1) {
            0
        } else {
            context.resources.getDimension(R.dimen.gravatar_margin).toInt()
        }

        // START is tied to the previous image's START, so images overlap, each one gravatar_margin
        // further along than the one before.
        constraints.connect(toApply.id, ConstraintSet.START, constraint, ConstraintSet.START, margin)

        // Elevation equals the index, so where images overlap the later ones sit above the earlier
        // ones.
        constraints.setElevation(toApply.id, index.toFloat())

        return constraints
    }
}
