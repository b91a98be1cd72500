/*
 * Draws a node's local axes as three thin coloured cylinders (green up, blue forward, red right),
 * and turns a node's world transform into an ARCore Pose. Each ray is a child Node whose
 * renderable and parent are set later, once its material has been built.
 */
package net.bririvex.arutils.node

import android.content.Context
import com.google.ar.core.Pose
import com.google.ar.sceneform.Node
import com.google.ar.sceneform.NodeParent
import com.google.ar.sceneform.collision.Box
import com.google.ar.sceneform.math.Vector3
import com.google.ar.sceneform.rendering.Color
import com.google.ar.sceneform.rendering.MaterialFactory
import com.google.ar.sceneform.rendering.ShapeFactory

private const val CYLINDER_RADIUS = 0.002f
private const val DEFAULT_HEIGHT = 0.1f
private val red = Color(1f, 0f, 0f, 1f)
private val green = Color(0f, 1f, 0f, 1f)
private val blue = Color(0f, 0f, 1f, 1f)

fun NodeParent.showCoordinateSystem(context: Context) {
    val node = this as? Node

    val forward = node?.forward ?: Vector3.forward()
    val up = node?.up ?: Vector3.up()
    val right = node?.right ?: Vector3.right()
    // The length is half the length of a Box collision shape's extents vector, so extents (0.2, 0,
    // 0) give 0.1. Any other shape falls back to 0.1.
    val length = if (node?.collisionShape is Box)
        (node.collisionShape as Box).extents.scaled(0.5f).length()
    else DEFAULT_HEIGHT

    addRay(context, length, up, this, green).setLookDirection(up)
    addRay(context, length, up, this, blue).setLookDirection(forward, Vector3.right())
    addRay(context, length, up, this, red).setLookDirection(right)
}

private fun addRay(
    context: Context,
    length: Float,
    up: Vector3,
    parent: NodeParent,
    color: Color
): Node {
    return Node().apply {
        MaterialFactory
            .makeOpaqueWithColor(context, color)
            .thenAccept {
                // The cylinder's centre is half its length along up, so it runs outward from the
                // node's origin: a length of 0.1 spans 0 to 0.1.
                renderable = ShapeFactory.makeCylinder(
                    CYLINDER_RADIUS,
                    length,
                    up.scaled(length).scaled(0.5f),
                    it
                )
                // Parenting happens only when the material future completes, so the ray stays
                // detached until then.
                setParent(parent)
            }
    }
}

fun Node.getPose(): Pose {
    return Pose(
        floatArrayOf(worldPosition.x, worldPosition.y, worldPosition.z),
        floatArrayOf(worldRotation.x, worldRotation.y, worldRotation.z, worldRotation.w)
    )
}
