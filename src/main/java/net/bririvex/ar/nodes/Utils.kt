package net.bririvex.ar.nodes

import com.google.ar.sceneform.Node
import com.google.ar.sceneform.collision.Box
import com.google.ar.sceneform.math.Vector3

fun Node.calculateHierarchicalMaxHeight(): Float {
    // With no children this returns 0f.
    return children.map{it.modelHeight}.maxOrNull() ?: 0f
}

fun Node.calculateHierarchicalModelXWidth(): Float {
    val maxXPosRight = children.map { it.center().x + it.size().x / 2 }.maxOrNull() ?: 0f
    val maxXPosLeft = children.map { it.center().x - it.size().x / 2 }.minOrNull() ?: 0f
    return maxXPosRight - maxXPosLeft
}

/// We use the height of the model to adjust the DataCard position.
private val Node.modelHeight: Float get () {
    if (children.size > 0) {
        // With child nodes, take the highest point in z among them.
        return calculateHierarchicalMaxHeight()
    } else {
        // Leaf height is the top of its Box along z: center 1 and size 4 give 3.
        return center().z + size().z / 2
    }
}

private fun Node.center(): Vector3 {
    // Shapes that are not a Box, or no shape, count as zero center and size.
    return (collisionShape as? Box)?.center ?: Vector3.zero()
}

private fun Node.size(): Vector3 {
    return (collisionShape as? Box)?.size ?: Vector3.zero()
}
