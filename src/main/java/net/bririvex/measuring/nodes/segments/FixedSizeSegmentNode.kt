/*
 * A measuring segment drawn as a cylinder that is adjusted against the zoom coefficient from
 * ScaleSettings. Each frame it sets its own x and z world scale to the reciprocal of that
 * coefficient, and has the label undo the segment scaling. The label is built asynchronously on
 * setup using the sizer from the settings. A flag stops a second build from starting while one is
 * still pending.
 */
package net.bririvex.measuring.nodes.segments

import android.content.Context

import com.google.ar.sceneform.FrameTime
import com.google.ar.sceneform.Node
import com.google.ar.sceneform.NodeParent
import com.google.ar.sceneform.math.Vector3
import com.google.ar.sceneform.rendering.Material
import com.google.ar.sceneform.rendering.ModelRenderable
import com.google.ar.sceneform.rendering.ShapeFactory
import com.google.ar.sceneform.rendering.ViewRenderable

import kotlin.math.max

import net.bririvex.arutils.math.copy
import net.bririvex.arutils.math.difference
import net.bririvex.measuring.Constants
import net.bririvex.measuring.R
import net.bririvex.measuring.disableShadows
import net.bririvex.measuring.nodes.labels.FixedSizeLabelNode
import net.bririvex.measuring.viewmeasure.ScaleSettings

class FixedSizeSegmentNode(
    private val scaleSettings: ScaleSettings,
    provideContext: () -> Context,
    startNode: Node,
    endNode: Node,
    parentNode: NodeParent
) : SegmentNode<FixedSizeLabelNode>(startNode, endNode,  parentNode, provideContext) {

    override var labelNode: FixedSizeLabelNode? = null

    private var isLabelBuilding = false

    override fun onUpdate(frameTime: FrameTime) {
        super.onUpdate(frameTime)
        // A missing coefficient counts as 1. With coefficient 2, x and z world scale become 0.5
        // and the label's local scale is the segment's world scale times the clamped 1.3.
        val scale = scaleSettings.getScaleCoeff() ?: 1.0f
        this.worldScale = worldScale.copy(x = 1 / scale, z = 1 / scale)
        labelNode?.revertSegmentScalingInLabel(scale)
    }

    /**
     * The radius is the shared segment radius times the settings diameter, never less than one
     * radius. The height is the start-to-end distance, and the cylinder is centred on this node.
     */
    override fun createCylinderRenderable(material: Material): ModelRenderable = ShapeFactory.makeCylinder(
        max(scaleSettings.diameter, 1.0f) * Constants.segmentRadius,
        start.difference(end),
        Vector3.zero(),
        material
    )

    override fun setup(
        material: Material,
        newStartNode: Node?,
        newEndNode: Node?,
        isMoving: Boolean
    ) {
        super.setup(material, newStartNode, newEndNode, isMoving)
        // A label is created only when a context provider exists. Repeated setup calls rely on the
        // labelNode check and the pending build flag to avoid a second label.
        provideContext?.let(::setupLabelNode)
    }

    override fun setupLabelNode(provideContext: () -> Context) {
        addLabelNodeRenderable(R.drawable.viewer_label_background, provideContext())
    }

    override fun addLabelNodeRenderable(labelBackgroundId: Int, context: Context) {
        // The flag is set before the build starts and cleared in whenComplete whether the build
        // succeeds or fails, so a failed build can be retried on a later setup.
        if (labelNode == null && !isLabelBuilding) {
            isLabelBuilding = true
            ViewRenderable.builder()
                .setView(context, R.layout.text_view)
                .setVerticalAlignment(ViewRenderable.VerticalAlignment.BOTTOM)
                .setSizer(scaleSettings.labelViewSizer)
                .build()
                .thenAccept { renderable ->
                    renderable.disableShadows()
                    renderable.view.background = context.getDrawable(labelBackgroundId)
                    labelNode = addLabelNode(renderable)
                }
                .whenComplete { _, _ -> isLabelBuilding = false }
        }
    }

    /**
     * Shows the current length and turns the label relative to the segment's forward axis.
     */
    private fun addLabelNode(renderable: ViewRenderable) =
        FixedSizeLabelNode(renderable, this).apply {
            setupText(renderable)
            setupLabelRotation()
        }
}
