/*
 * Groups a wall's four corner Nodes: bottom and top, at start and end.
 */
package net.bririvex.measuring.ecs.components

import com.google.ar.sceneform.Node

data class Wall(
    val startDownCornerNode: Node,
    val endDownCornerNode: Node,
    val startUpCornerNode: Node,
    val endUpCornerNode: Node
)
