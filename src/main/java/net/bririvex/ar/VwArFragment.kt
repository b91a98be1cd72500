/*
 * Extends the AR fragment so plane-detection visuals stay hidden on resume and can be switched on
 * or off on demand. Once setScenePeekTouchListener is called, each scene touch is inspected before
 * the scene dispatches it. A hit on a child of a TransformableNode is redirected to that parent,
 * and the last TransformableNode hit is remembered. The event is then fed to the two-finger drag
 * recognizer, and the remembered node's scale may be snapped and reported. setEventsListener must
 * run before any scale gesture reaches that step.
 */
package net.bririvex.ar

import android.view.MotionEvent
import com.google.ar.sceneform.HitTestResult
import com.google.ar.sceneform.math.Vector3
import com.google.ar.sceneform.ux.ArFragment
import com.google.ar.sceneform.ux.GesturePointersUtility
import com.google.ar.sceneform.ux.TransformableNode
import net.bririvex.arutils.gestures.TwoFingerDragGestureRecognizer

class VwArFragment : ArFragment() {
    /**
     * Reading this before setEventsListener has been called throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var scaleChangeListener: ScaleChangedListener
    /**
     * Built on first use, when resources can be read from the attached fragment.
     */
    val twoFingerDragGestureRecognizer: TwoFingerDragGestureRecognizer by lazy {
        TwoFingerDragGestureRecognizer(GesturePointersUtility(resources.displayMetrics))
    }

    override fun onResume() {
        super.onResume()
        disablePlaneDetectionRenderables()
    }

    /**
     * Kept across touches, so a later touch that hits nothing still lets snapping act on the last
     * TransformableNode hit.
     */
    private var currentNode: TransformableNode? = null

    fun setScenePeekTouchListener() {
        arSceneView.scene.addOnPeekTouchListener { hitTestResult: HitTestResult?, motionEvent: MotionEvent? ->
            tryToSetClosestTransformableNode(hitTestResult)

            // After the redirect above, touching a child of a transformable node records the
            // parent.
            if (hitTestResult?.node is TransformableNode) {
                currentNode = hitTestResult.node as TransformableNode
            }

            twoFingerDragGestureRecognizer.onTouch(hitTestResult, motionEvent)

            afterGestureIsConsumed()
        }
    }

    fun enablePlaneDetectionRenderables() {
        arSceneView.planeRenderer.setVisible(true)
        planeDiscoveryController.show()
    }

    fun setEventsListener(eventsListener: ScaleChangedListener) {
        this.scaleChangeListener = eventsListener
    }

    fun disablePlaneDetectionRenderables() {
        arSceneView.planeRenderer.setVisible(false)
        planeDiscoveryController.hide()
    }

    /**
     * Rewrites the hit result in place so every later step sees the parent, but only one level up
     * the hierarchy.
     */
    private fun tryToSetClosestTransformableNode(hitTestResult: HitTestResult?) {
        //Check if any node was tapped
        if (hitTestResult == null) {
            return
        }
        val hitNode = hitTestResult.node

        //if tapped node is not a TransformableNode but it's parent is, then set it
        if (hitNode != null && hitNode !is TransformableNode
            && hitNode.parent is TransformableNode
        ) {
            hitTestResult.node = hitNode.parent
        }
    }

    private fun afterGestureIsConsumed() {
        snapIfNearFullScale()
    }

    private fun snapIfNearFullScale() {
        val node = currentNode

        // A node at scale x 1.1 is set to 1 and reports 1.0, and one at 1.25 keeps and reports
        // 1.25. The bounds are exclusive, and only x is tested.
        if (node != null && node.isSelected) {
            if (node.scaleController.isTransforming) {
                if (node.localScale.x > SNAP_LOWER_BOUND
                    && node.localScale.x < SNAP_UPPER_BOUND
                ) {
                    node.localScale = FULL_SCALE
                }
                scaleChangeListener.showScaleChanged(node.localScale.x)
            }
        }
    }

    companion object {
        private val FULL_SCALE = Vector3(1.0f, 1.0f, 1.0f)
        private const val SNAP_LOWER_BOUND = 1f
        private const val SNAP_UPPER_BOUND = 1.2f
    }
}
