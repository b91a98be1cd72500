/*
 * Anchor node holding one transformable child that draws the target: positions are set on that
 * child in world space and the pose is read back from it, while the anchor stays fixed.
 * textureNode is simply the first child, so that child must stay first.
 */
package net.bririvex.measuring.ar

import com.google.ar.core.Anchor
import com.google.ar.core.Pose
import com.google.ar.core.Trackable
import com.google.ar.sceneform.AnchorNode
import com.google.ar.sceneform.math.Vector3
import com.google.ar.sceneform.ux.TransformableNode
import com.google.ar.sceneform.ux.TransformationSystem
import net.bririvex.arutils.node.getPose
import net.bririvex.measuring.MaterialBuilder
import net.bririvex.measuring.addTargetRenderable
import net.bririvex.measuring.remove

internal class TargetNode(anchor: Anchor?, transformationSystem: TransformationSystem) :
  AnchorNode(anchor) {
  var anchorPlane: Trackable? = null
  val textureNode
    get() = children?.firstOrNull()

  init {
    addTargetTextureNode(transformationSystem)
  }

  fun setTargetPosition(newPosition: Vector3) {
    textureNode?.setWorldPosition(newPosition)
  }

  fun removeWithChildNode() {
    textureNode?.let { it.remove() }
    remove()
  }

  val targetPose: Pose?
    get() = textureNode?.let { node -> node.getPose() }

  private fun addTargetTextureNode(transformationSystem: TransformationSystem) {
    // Adds the target child only if no child exists yet.
    if (textureNode == null) {
      TransformableNode(transformationSystem).run {
        setParent(this@TargetNode)
        addTargetRenderable(MaterialBuilder.targetMaterial)
      }
    }
  }
}
