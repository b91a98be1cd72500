/*
 * A label that turns to the camera's world rotation and resizes with its distance from the camera
 * on each update call, so it stays readable from afar.
 */
package net.bririvex.measuring.nodes.labels

import com.google.ar.sceneform.Node
import com.google.ar.sceneform.Scene
import com.google.ar.sceneform.math.Vector3
import com.google.ar.sceneform.rendering.ViewRenderable

import net.bririvex.arutils.math.minus
import net.bririvex.arutils.math.plus

class ScalableLabelNode(renderable: ViewRenderable, parent: Node) : BaseLabelNode(renderable, parent) {

    private val defaultLabelScale = Vector3(0.05f, 0.05f, 0.05f)

    fun update() {
        updateLabelRotation()
        updateLabelScale()
    }

    private fun updateLabelScale() {
        this.scene?.let {
            setLocalScaleForDistance(cameraDistance(it))
        }
    }

    private fun cameraDistance(scene: Scene) = (scene.camera.worldPosition - worldPosition).length()

    /**
     * Grows the label linearly with the camera distance, on top of the default label scale.
     */
    private fun setLocalScaleForDistance(distance: Float) {
        // Example: at 2 m the scale is 0.05 + 2 = 2.05 on every axis, and at distance 0 it falls
        // back to the default 0.05.
        val distanceScale = Vector3.one().scaled(distance)
        localScale = defaultLabelScale + distanceScale
    }
}
