/*
 * Serves as a gesture target that wires four camera-related controllers into a
 * TransformationSystem. Pinch zooms and twist rolls the camera, one-finger drag rotates this node,
 * and a two-finger drag recognizer created here pans the camera.
 */
package net.bririvex.measuring.viewer3d

import com.google.ar.sceneform.Camera
import com.google.ar.sceneform.ux.BaseTransformableNode
import com.google.ar.sceneform.ux.TransformationSystem

import net.bririvex.arutils.gestures.TwoFingerDragGestureRecognizer

class CustomTransformableNode(
    transformationSystem: TransformationSystem,
    camera: Camera
) : BaseTransformableNode(transformationSystem) {

    /**
     * It is registered with the system so its gestures are dispatched, and the translation
     * controller below depends on it.
     */
    private val twoFingerDragGestureRecognizer = transformationSystem.gesturePointersUtility
        .let { TwoFingerDragGestureRecognizer(it) }
        .apply { transformationSystem.addGestureRecognizer(this) }

    //region Transformation controllers
    val scaleController: CustomScaleController =
        transformationSystem.pinchRecognizer
            .let { CustomScaleController(camera, this, it) }
            .apply { addTransformationController(this) }

    val rotationController: CustomRotationController =
        transformationSystem.twistRecognizer
            .let { CustomRotationController(camera, this, it) }
            .apply { addTransformationController(this) }

    /**
     * Drag rotates this node rather than the camera, so the content turns in front of a fixed
     * view.
     */
    val flyoverController: FlyoverController =
        transformationSystem.dragRecognizer
            .let { FlyoverController(camera, this, it) }
            .apply { addTransformationController(this) }

    val translationController: CustomTranslationController =
        CustomTranslationController(camera, this, twoFingerDragGestureRecognizer)
    //endregion

}
