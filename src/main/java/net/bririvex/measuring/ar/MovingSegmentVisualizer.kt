/*
 * Draws one rubber-band segment from the current end node to the pointer. It creates the segment
 * on first use and reuses it afterwards. enable and disable toggle that segment, and disable also
 * stops position updates until enable is called again.
 */
package net.bririvex.measuring.ar

import android.content.Context
import com.google.ar.sceneform.Node
import com.google.ar.sceneform.Scene
import net.bririvex.measuring.MaterialBuilder
import net.bririvex.measuring.nodes.labels.ScalableLabelNode
import net.bririvex.measuring.nodes.segments.ScalableSegmentNode
import net.bririvex.measuring.nodes.segments.SegmentNode

class MovingSegmentVisualizer(private val scene: Scene,
                              private val provideContext: () -> Context) {
    private var currentSegmentNode: SegmentNode<ScalableLabelNode>? = null

    fun enable() {
        currentSegmentNode?.isEnabled = true
    }

    fun disable() {
        currentSegmentNode?.isEnabled = false
    }

    fun updateMovingSegmentPosition(pointerNode: Node?, currentEndNode: Node?) {
        when {
            currentEndNode == null -> return
            pointerNode == null -> return
            // An existing but disabled segment is left untouched.
            currentSegmentNode.let { it != null && !it.isEnabled } -> return
            currentSegmentNode == null -> addMovingSegmentNode(currentEndNode, pointerNode)
            else -> currentSegmentNode!!.setup(MaterialBuilder.tealMaterial, currentEndNode, pointerNode, true)
        }
    }

    private fun addMovingSegmentNode(start: Node, end: Node) {
        currentSegmentNode = ScalableSegmentNode(provideContext, start, end, scene)
    }
}
