package net.bririvex.measuring.nodes.labels

import com.google.ar.sceneform.Node
import com.google.ar.sceneform.math.Quaternion
import com.google.ar.sceneform.math.Vector3
import com.google.ar.sceneform.rendering.ViewRenderable

open class FixedSizeLabelNode(renderable: ViewRenderable, parent: Node) : BaseLabelNode(renderable, parent) {

    fun setupLabelRotation() {
        localRotation = Quaternion.multiply(
            Quaternion.lookRotation(Vector3.up(), parent?.forward),
            Quaternion.axisAngle(Vector3(0.0f, 1.0f, 0.0f), 90f)
        )
    }

    /**
     * Scales up labels when "zoomed" (scale is more than 1.0).
     * Custom calculation is used to restrict the scale up so that it is not too big
     */
    fun revertZoomScaling(scale: Float) {
        val calculatedScale = calculateScale(scale)
        // Dividing by the incoming scale cancels the zoom and keeps only the clamped amount. For
        // example, scale 2 gives a local scale of 1.3 / 2 = 0.65.
        this.localScale = Vector3.one().scaled(calculatedScale / scale)
    }

    /**
     * This is called every frame to ensure the label does not additionally get scaled with the segment cylinder.
     */
    fun revertSegmentScalingInLabel(scale: Float) {
        val calculatedScale = this.calculateScale(scale)
        // Must run after the parent's worldScale is updated for this frame, because the label
        // scale is derived from it.
        this.localScale = parent?.worldScale?.scaled(calculatedScale)
    }

    private fun calculateScale(scale: Float): Float {
        // Upper and lower bound for a scale to keep the label in good usable size
        val MIN_SCALE = 1.0f
        val MAX_SCALE = 1.3f
        // Clamps to the range 1.0 to 1.3. For example, 0.5 gives 1.0, 1.2 stays 1.2, and 2.0 gives
        // 1.3.
        return when {
            scale <= 1 -> MIN_SCALE
            scale >= 1.3f -> MAX_SCALE
            else -> scale
        }
    }
}
