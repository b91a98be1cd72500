/*
 * Holds a wall's corners, the node showing its mesh, and its selection.
 */
package net.bririvex.measuring.ecs.systems.extrude

import com.google.ar.sceneform.Node
import net.bririvex.measuring.ecs.components.Wall

data class WallData(
  val wall: Wall,
  val nodeAttachment: Node,
  val isSelected: Boolean = false
)
