/*
 * Builds a raised copy of a base outline at a given height and joins the two with segment nodes:
 * one vertical segment from each base point to its copy, and one segment between each consecutive
 * pair of raised points. It returns the raised nodes and both segment lists as a Frame.
 */
package net.bririvex.measuring.ecs.systems.extrude

import com.google.ar.sceneform.AnchorNode
import com.google.ar.sceneform.Node
import com.google.ar.sceneform.math.Vector3
import net.bririvex.arutils.math.copy
import net.bririvex.measuring.ar.addSegmentNode
import net.bririvex.measuring.ecs.components.extrude.Frame

class FrameCreator {

  fun renderFrame(shape: List<Node>, height: Float): Frame {
    val upFrame = shape.map { copyToHeight(it, height) }
    val thisAnchor = shape[0]
    val pairs = getSegmentPairs(upFrame)
    // Each vertical segment passes its own base node as the third argument, while every top
    // segment passes the first base node.
    val downSegments = shape.zip(upFrame) { node1, node2 ->
      addSegmentNode(node1, node2, node1)
    }
    val upSegments = pairs.map {
      addSegmentNode(it.first, it.second, thisAnchor)
    }

    return Frame(upFrame, upSegments, downSegments)
  }

  private fun getSegmentPairs(nodes: List<Node>): List<Pair<Node, Node>> {
    // n points give n-1 pairs, and the last point is not joined back to the first.
    return nodes.zipWithNext()
  }

  private fun copyToHeight(
    node: Node,
    height: Float
  ): Node {
    val newNode = Node()
    val currentPosition = node.localPosition

    // An AnchorNode's copy becomes its child at (0, height, 0). Any other node's copy becomes its
    // sibling with y raised, so (1,0,2) with height 0.5 gives (1,0.5,2).
    if (node is AnchorNode) {
      newNode.setParent(node)
      newNode.localPosition = Vector3(0f, height, 0f)
    } else {
      newNode.setParent(node.parent)
      newNode.localPosition = currentPosition.copy(y = currentPosition.y + height)
    }

    newNode.renderable = node.renderable
    return newNode
  }
}
