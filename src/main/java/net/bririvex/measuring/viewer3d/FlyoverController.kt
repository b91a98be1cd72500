package net.bririvex.measuring.viewer3d

import com.google.ar.sceneform.Camera
import com.google.ar.sceneform.math.Quaternion
import com.google.ar.sceneform.math.Vector3
import com.google.ar.sceneform.ux.BaseTransformableNode
import com.google.ar.sceneform.ux.BaseTransformationController
import com.google.ar.sceneform.ux.DragGesture
import com.google.ar.sceneform.ux.DragGestureRecognizer

import net.bririvex.arutils.math.times

class FlyoverController(
    private val camera: Camera,
    transformableNode: BaseTransformableNode,
    gestureRecognizer: DragGestureRecognizer
) : BaseTransformationController<DragGesture>(transformableNode, gestureRecognizer) {

    companion object {
        const val ROTATION_SPEED = 0.2f // How fast the flyover responds to the gestures.
    }

    override fun canStartTransformation(gesture: DragGesture) = true

    override fun onContinueTransformation(gesture: DragGesture?) {
        // Non-null is required here, unlike in the other controllers. 10 px of drag gives 2
        // degrees.
        val rotationAmount = gesture!!.delta.scaled(ROTATION_SPEED)

        // Turn the rotation amount into both a Y axis (azimuth) and an X axis (elevation).
        val getRotationX = rotationAmount.x
        val getRotationY = rotationAmount.y

        // The azimuth is turned around the local Y axis.
        val rotationAroundLocalY = Vector3.up()

        // The camera's right direction expressed in the node's local space.
        val localPitchVector = transformableNode
            .worldToLocalDirection(camera.getRight())

        // The elevation is turned around the calculated local pitch vector.
        val rotationAroundLocalX = localPitchVector

        // Combine the local rotations so that the azimuth is applied first and the elevation is
        // local to the rotated object.
        val localRotation =
            transformableNode.getLocalRotation()
                .times(Quaternion.axisAngle(rotationAroundLocalY, getRotationX))
                .times(Quaternion.axisAngle(rotationAroundLocalX, getRotationY))

        // Only the node turns and the camera stays put, so the model appears to orbit in front of
        // the view.
        transformableNode.localRotation = localRotation
    }

    override fun onEndTransformation(gesture: DragGesture?) {}

}
