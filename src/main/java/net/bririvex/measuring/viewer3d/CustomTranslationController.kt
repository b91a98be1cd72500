/*
 * Pans the camera with a two-finger drag. The averaged delta is scaled to scene units, turned into
 * a camera-relative offset and added to the camera's local position.
 */
package net.bririvex.measuring.viewer3d

import com.google.ar.sceneform.Camera
import com.google.ar.sceneform.math.Quaternion
import com.google.ar.sceneform.math.Vector3
import com.google.ar.sceneform.ux.BaseTransformableNode
import com.google.ar.sceneform.ux.BaseTransformationController

import net.bririvex.arutils.gestures.TwoFingerDragGesture
import net.bririvex.arutils.gestures.TwoFingerDragGestureRecognizer
import net.bririvex.arutils.math.copy
import net.bririvex.arutils.math.plus

class CustomTranslationController(
    private val camera: Camera,
    transformableNode: BaseTransformableNode,
    gestureRecognizer: TwoFingerDragGestureRecognizer
) : BaseTransformationController<TwoFingerDragGesture>(transformableNode, gestureRecognizer) {

    companion object {
        const val TRANSLATION_SPEED = .001f
    }

    override fun canStartTransformation(gesture: TwoFingerDragGesture?) = true

    override fun onContinueTransformation(gesture: TwoFingerDragGesture?) {
        // With x negated and z zeroed, a delta of (100, 50, 0) becomes (−0.1, 0.05, 0), so panning
        // never moves along the view axis.
        val translationVector = gesture?.averageDeltaPosition
            ?.scaled(TRANSLATION_SPEED)
            ?.let { it.copy(x = -it.x, z = 0f) }
            ?: Vector3.zero()
        // Rotating by the camera's own local rotation keeps the pan in the camera's screen plane
        // whichever way it faces.
        val rotatedTranslationVector = Quaternion.rotateVector(camera.localRotation, translationVector)
        camera.localPosition += rotatedTranslationVector
    }

    override fun onEndTransformation(gesture: TwoFingerDragGesture?) {}

}
