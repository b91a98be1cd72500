/*
 * Exposes a single world-space position; VertexPointImpl reads it from a Sceneform Node.
 */
package net.bririvex.measuring.ecs.components

import com.google.ar.sceneform.math.Vector3

interface VertexPoint {

    val worldPosition: Vector3

}
