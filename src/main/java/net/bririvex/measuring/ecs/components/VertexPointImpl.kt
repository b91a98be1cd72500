/*
 * Adapts a Sceneform Node to VertexPoint; worldPosition is read from the node on each access, not
 * cached.
 */
package net.bririvex.measuring.ecs.components

import com.google.ar.sceneform.Node
import com.google.ar.sceneform.math.Vector3

data class VertexPointImpl(val point: Node) : VertexPoint {

    override val worldPosition: Vector3
        get() = point.worldPosition

}
