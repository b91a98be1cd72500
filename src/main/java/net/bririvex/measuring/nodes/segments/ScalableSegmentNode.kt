/*
 * A measuring segment of constant radius whose label keeps facing the camera and grows with
 * distance. The label is built when the node is activated, if a context provider exists. Each
 * frame the label is updated, and while the segment is marked moving its text is recomputed from
 * the current endpoints.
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

import net.bririvex.arutils.math.difference
import net.bririvex.measuring.Constants
import net.bririvex.measuring.R
import net.bririvex.measuring.disableShadows
import net.bririvex.measuring.nodes.labels.ScalableLabelNode

class ScalableSegmentNode(
    provideContext: (() -> Context)?,
    startNode: Node,
    endNode: Node,
    parentNode: NodeParent
) : SegmentNode<ScalableLabelNode>(startNode, endNode, parentNode, provideContext) {

    override var labelNode: ScalableLabelNode? = null

    override fun createCylinderRenderable(material: Material): ModelRenderable = ShapeFactory.makeCylinder(
        Constants.segmentRadius,
        start.difference(end),
        Vector3.zero(),
        material
    )

    override fun onActivate() {
        super.onActivate()
        // Without a context provider the segment gets no label. With one, the null check in
        // addLabelNodeRenderable stops a finished label from being built again on later
        // activations.
        provideContext?.let(::setupLabelNode)
    }

    override fun onUpdate(frameTime: FrameTime?) {
        labelNode?.update()
        // A static segment keeps the text that was set when its label was built. Only a moving
        // segment refreshes the text, because its endpoint positions can change every frame.
        if (isMoving) {
            updateLabelText()
        }
    }

    override fun setupLabelNode(provideContext: () -> Context) {
        addLabelNodeRenderable(R.drawable.label_background, provideContext())
    }

    override fun addLabelNodeRenderable(labelBackgroundId: Int, context: Context) {
        if (labelNode == null) {
            ViewRenderable.builder()
                .setView(context, R.layout.text_view)
                .build()
                .thenAccept { renderable ->
                    renderable.disableShadows()
                    renderable.view.background = context.getDrawable(labelBackgroundId)
                    // The label's first text is the length at build time, taken from setupText.
                    labelNode = addLabelNode(renderable)
                }
        }
    }

    private fun updateLabelForLength(lengthInSelectedUnit: String) {
        labelNode?.updateLabelText(lengthInSelectedUnit)
    }

    private fun updateLabelText() {
        updateLabelForLength(calculateLengthInSelectedUnit())
    }

    private fun addLabelNode(renderable: ViewRenderable)
            = ScalableLabelNode(renderable, this).apply {
                setupText(renderable)
            }
}
