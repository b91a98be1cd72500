/*
 * Makes a transformable node that moves only on upward-facing horizontal planes and has a hidden
 * data card child. setupRaiseController sizes and lifts the card from the children's collision
 * boxes, then adds a raise controller that holds the card, so it should run after the children are
 * attached.
 */
package net.bririvex.ar.nodes

import android.content.Context
import android.view.MotionEvent
import com.google.ar.core.Plane
import com.google.ar.sceneform.ux.TransformableNode
import com.google.ar.sceneform.ux.TransformationSystem
import java.util.EnumSet
import net.bririvex.ar.transformation.RaiseController
import net.bririvex.arutils.gestures.TwoFingerDragGestureRecognizer

class VwTransformableNode(
    transformationSystem: TransformationSystem,
    private val twoFingerDragGestureRecognizer: TwoFingerDragGestureRecognizer,
    private val onNodeLongPressListener: OnNodeLongPressListener,
    val context: Context
): TransformableNode(transformationSystem) {

    /**
     * The card is created empty and parented at construction; DataCardNode starts disabled, so it
     * stays hidden until toggled.
     */
    private val dataCard = DataCardNode (arrayOf()).apply {
        setParent(this@VwTransformableNode)
    }

    init {
        translationController.allowedPlaneTypes = EnumSet.of(Plane.Type.HORIZONTAL_UPWARD_FACING)
    }

    /**
     * A single object, so startX and startY are shared by every node that uses it.
     */
    object ArGestureRecogniser {

        private const val singleTapDuration = 100
        private var startX = 0f
        private var startY = 0f
        private const val longPressMaxDuration = 800

        /**
         * Fires only on a release less than 100 ms after the press, and returns true for every
         * event.
         */
        fun onSingleTap(event: MotionEvent, onTapAction: () -> Unit): Boolean {
            val eventDuration = event.eventTime - event.downTime
            if (event.action == MotionEvent.ACTION_UP && eventDuration < singleTapDuration) {
                onTapAction()
            }
            return true
        }

        fun onLongPress(event: MotionEvent, onLongPressAction: () -> Unit): Boolean {
            val eventDuration = event.eventTime - event.downTime
            if (event.action == MotionEvent.ACTION_DOWN) {
                startX = event.x
                startY = event.y
            }
            // Example: pressed at (5,5) and seen 300 ms later still at (5,5) fires; any movement,
            // or a time under 100 ms or over 800 ms, does not.
            if (eventDuration in singleTapDuration..longPressMaxDuration
                && startX - event.x == 0f && startY - event.y == 0f) {
                onLongPressAction()
            }
            return true
        }
    }

    private fun onNodeSingleTap() {
        dataCard.isEnabled = !dataCard.isEnabled
    }

    private fun onNodeLongPress(event: MotionEvent) {
        val node = this.scene?.hitTestAll(event)?.firstOrNull()?.node
        (node as? ModelNode)?.let { onNodeLongPressListener.onNodeLongPress(it) }
    }

    fun setupRaiseController() {

        // Both values are 0 when there are no children, which leaves the card at local height 0
        // and scale 0.
        val elevation = calculateHierarchicalMaxHeight()
        val width = calculateHierarchicalModelXWidth()
        dataCard.setElevation(elevation, width)

        // Adds a raise controller driven by two-finger drag gestures.
        addTransformationController(
            RaiseController(
                this,
                twoFingerDragGestureRecognizer,
                dataCard
            )
        )
    }


    interface OnNodeLongPressListener {
        fun onNodeLongPress(modelNode: ModelNode)
    }
}
