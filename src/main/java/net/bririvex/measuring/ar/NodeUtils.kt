/*
 * Builds a ScalableSegmentNode from start to end, parented to start by default, and applies the
 * teal material before returning it.
 */
package net.bririvex.measuring.ar

import android.content.Context
import com.google.ar.sceneform.Node
import net.bririvex.measuring.MaterialBuilder
import net.bririvex.measuring.nodes.segments.ScalableSegmentNode

fun addSegmentNode(start: Node,
                   end: Node,
                   parent: Node = start,
                   provideContext: (() -> Context)? = null): ScalableSegmentNode {
    return ScalableSegmentNode(provideContext, start, end, parent).apply { setup(MaterialBuilder.tealMaterial) }
}
