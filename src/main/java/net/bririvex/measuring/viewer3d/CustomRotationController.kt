/*
 * Rolls the scene camera about its own view axis in response to a two-finger twist. Each twist
 * step is scaled by ROTATION_RATE and composed onto the camera's current world rotation. The
 * transformable node passed to the base class is left unmoved, and only the camera changes.
 */
package net.bririvex.measuring.viewer3d

import com.google.ar.sceneform.Camera
import com.google.ar.sceneform.math.Quaternion
import com.google.ar.sceneform.math.Vector3
import com.google.ar.sceneform.ux.BaseTransformableNode
import com.google.ar.sceneform.ux.BaseTransformationController
import com.google.ar.sceneform.ux.TwistGesture
import com.google.ar.sceneform.ux.TwistGestureRecognizer

import net.bririvex.arutils.math.times

class CustomRotationController(
    val camera: Camera,
    transformableNode: BaseTransformableNode,
    gestureRecognizer: TwistGestureRecognizer
) : BaseTransformationController<TwistGesture>(transformableNode, gestureRecognizer) {

    companion object {
        const val ROTATION_RATE = 2f
    }

    override fun canStartTransformation(gesture: TwistGesture?) = true

    override fun onContinueTransformation(gesture: TwistGesture?) {
        //Rotate the camera around its z-axis
        val rotationAmount = (gesture?.deltaRotationDegrees ?: 0f) * ROTATION_RATE
        val rotationQuat = camera.worldRotation
        val rotationDelta = Quaternion.eulerAngles(
            Vector3(
                0f,
                0f,
                rotationAmount
            )
        )
        camera.worldRotation = rotationQuat * rotationDelta
    }

    override fun onEndTransformation(gesture: TwistGesture?) {}

}
