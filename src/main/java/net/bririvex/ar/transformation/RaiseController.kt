/*
 * Lets a two-finger vertical drag raise or lower the models held by a selected transformable node,
 * with a data card following them. A gesture can start only while the node is selected. Each
 * update takes the gesture's average y delta and flips its sign. It then moves every ModelNode
 * child after the first, and the data card, by that same amount. Each target has its own lower
 * bound.
 */
package net.bririvex.ar.transformation

import com.google.ar.sceneform.math.MathHelper
import com.google.ar.sceneform.ux.BaseTransformationController
import com.google.ar.sceneform.ux.TransformableNode
import net.bririvex.ar.nodes.DataCardNode
import net.bririvex.ar.nodes.ModelNode
import net.bririvex.arutils.gestures.TwoFingerDragGesture
import net.bririvex.arutils.gestures.TwoFingerDragGestureRecognizer

class RaiseController(transformableNode: TransformableNode,
                      gestureRecognizer: TwoFingerDragGestureRecognizer,
                      private val dataCard: DataCardNode) :
    BaseTransformationController<TwoFingerDragGesture>(transformableNode, gestureRecognizer) {

    companion object {
        /**
         * Flips the sign of the gesture's y delta, so a delta of -10 becomes a raise of +10.
         */
        const val DELTA_MULTIPLIER = -1f
    }

    override fun canStartTransformation(gesture: TwoFingerDragGesture): Boolean {
        return transformableNode.isSelected
    }

    override fun onContinueTransformation(gesture: TwoFingerDragGesture) {
        val delta = gesture.getAverageDeltaPosition().y * DELTA_MULTIPLIER

        //raise each model, keeping it at or above its minimum height
        transformableNode.children.subList(1, transformableNode.children.size).filterIsInstance<ModelNode>()
            .forEach {
                // The changed vector is assigned back through the setter so the node takes the new
                // position.
                it.localPosition = it.localPosition.apply {
                    // The upper bound is unlimited. For example, y 0.2, delta -0.3 and minHeight
                    // 0.1 give -0.1, which is clamped up to 0.1.
                    y = MathHelper.clamp(
                        y + delta,
                        it.minHeight,
                        Float.MAX_VALUE
                    )
                }
            }

        //move the data card along, never below zero
        dataCard.moveVertically(MathHelper.clamp(dataCard.localPosition.y + delta, 0f, Float.MAX_VALUE))
    }

    /**
     * Nothing needs undoing when the drag ends, because every update has already been applied.
     */
    override fun onEndTransformation(gesture: TwoFingerDragGesture) {
    }
}
