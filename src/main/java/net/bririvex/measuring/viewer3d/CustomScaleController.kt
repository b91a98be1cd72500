/*
 * Zooms an orthographic camera with a pinch gesture by dividing the view volume's left, right,
 * bottom and top extents by an accumulated scale coefficient. The unscaled extents are read from
 * the camera once, on the first gesture step, so later divisions never compound.
 */
package net.bririvex.measuring.viewer3d

import com.google.ar.sceneform.Camera
import com.google.ar.sceneform.ux.BaseTransformableNode
import com.google.ar.sceneform.ux.BaseTransformationController
import com.google.ar.sceneform.ux.PinchGesture
import com.google.ar.sceneform.ux.PinchGestureRecognizer

import net.bririvex.arutils.camera.ViewVolumeExtents
import net.bririvex.arutils.camera.getOrthographicViewVolumeExtents
import net.bririvex.arutils.camera.setOrthographicProjection

class CustomScaleController(
    private val camera: Camera,
    transformableNode: BaseTransformableNode,
    gestureRecognizer: PinchGestureRecognizer
) : BaseTransformationController<PinchGesture>(transformableNode, gestureRecognizer) {

    companion object {
        const val DEFAULT_SCALE_COEFF = 1F
        const val SCALE_SPEED_FACTOR = 0.3F
    }

    private val originalViewVolumeExtents: ViewVolumeExtents by lazy {
        camera.getOrthographicViewVolumeExtents()
    }

    var scaleCoeff = DEFAULT_SCALE_COEFF
        private set

    /**
     * Only resets the coefficient; the camera projection keeps its current extents until the next
     * pinch step.
     */
    fun resetScale() {
        scaleCoeff = DEFAULT_SCALE_COEFF
    }

    override fun canStartTransformation(gesture: PinchGesture?) = true

    override fun onContinueTransformation(gesture: PinchGesture?) {
        val delta = (gesture?.gapDeltaInches() ?: 0F) * SCALE_SPEED_FACTOR
        // Steps that would make the coefficient negative are dropped. For example, at 0.1 a −0.5
        // inch gap change gives −0.15, and the step is skipped.
        if (scaleCoeff + delta < 0F) return
        scaleCoeff += delta
        val scaledViewVolumeExtents = originalViewVolumeExtents.copy(
            l = originalViewVolumeExtents.l / scaleCoeff,
            r = originalViewVolumeExtents.r / scaleCoeff,
            b = originalViewVolumeExtents.b / scaleCoeff,
            t = originalViewVolumeExtents.t / scaleCoeff
        )
        camera.setOrthographicProjection(scaledViewVolumeExtents)
    }

    override fun onEndTransformation(gesture: PinchGesture?) {
    }

}
