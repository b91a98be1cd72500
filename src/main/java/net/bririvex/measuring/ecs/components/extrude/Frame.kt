/*
 * Groups an extruded frame's Sceneform pieces: top-shape point Nodes, top-shape segments and
 * vertical segments, all segments labelled with ScalableLabelNode.
 */
package net.bririvex.measuring.ecs.components.extrude

import com.google.ar.sceneform.Node

import net.bririvex.measuring.nodes.labels.ScalableLabelNode
import net.bririvex.measuring.nodes.segments.SegmentNode

data class Frame(
    val topShapePoints: List<Node>,
    val topShapeSegments: List<SegmentNode<ScalableLabelNode>>,
    val verticalSegments: List<SegmentNode<ScalableLabelNode>>
)
