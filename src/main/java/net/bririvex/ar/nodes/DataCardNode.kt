package net.bririvex.ar.nodes

import com.google.ar.sceneform.FrameTime
import com.google.ar.sceneform.Node
import com.google.ar.sceneform.math.Quaternion
import com.google.ar.sceneform.math.Vector3
import kotlin.math.max

class DataCardNode(val data: Array<Pair<String, String>>): Node() {

    private var elevation = 0f

    /**
     * Captured at construction; onUpdate restores it every frame, undoing rotation inherited from
     * parents.
     */
    private var initialWorldRotation: Quaternion = worldRotation

    init {
        isEnabled = false
    }

    /// Set the local height of the card and scale it by the width of its parent
    fun setElevation(computedElevation: Float, width: Float) {
        // Stores 10% above the computed height, so 2.0 gives 2.2, and this is the floor
        // moveVertically clamps to.
        elevation = computedElevation + (computedElevation * ELEVATION_INCREMENT_FACTOR)
        localPosition = Vector3 (0f, elevation, 0f)
        // Multiplies the current scale, so each call compounds: width 2 applied twice gives 4
        // times.
        localScale = Vector3 (localScale.x * width, localScale.y * width, localScale.z * width)
    }

    /// In local coordinate system
    fun moveVertically(dataCardLocalPositionNewY: Float) {
        localPosition = localPosition?.also {
            // Clamped so the card never goes below the stored elevation.
            it.y = max(dataCardLocalPositionNewY, elevation)
        }

    }

    companion object {
        private const val ELEVATION_INCREMENT_FACTOR = 0.1f
    }

    override fun onUpdate(frameTime: FrameTime?) {
        super.onUpdate(frameTime)
        // Keeps the card at its initial world rotation
        worldRotation = initialWorldRotation
    }
}
