/*
 * Places an orange dot at a world position under the given parent. On every frame it sets the
 * dot's world scale from the inverse of the current scale coefficient, so zooming does not change
 * how big the dot looks.
 */
package net.bririvex.measuring.nodes

import com.google.ar.sceneform.FrameTime
import com.google.ar.sceneform.Node
import com.google.ar.sceneform.math.Vector3
import net.bririvex.arutils.math.copy
import net.bririvex.measuring.MaterialBuilder
import net.bririvex.measuring.addDotRenderable
import net.bririvex.measuring.viewmeasure.ScaleSettings
import kotlin.math.max

class FixedSizeDotNode(
   private val scaleSettings: ScaleSettings,
   position: Vector3,
   parentNode: Node
) : Node() {
   init {
      addNodeOnPosition(position, parentNode)
   }

   override fun onUpdate(frameTime: FrameTime) {
      super.onUpdate(frameTime)
      // A null coefficient falls back to 1, which gives scale 1; a coefficient of 2 gives a world
      // scale of 0.5.
      val currentScaleCoeff = scaleSettings.getScaleCoeff() ?: 1f
      // Keep the dot the same on-screen size regardless of zoom
      val scale = 1 / currentScaleCoeff
      worldScale = worldScale.copy(scale, scale, scale)
   }

   private fun addNodeOnPosition(position: Vector3, parentNode: Node) {
      setParent(parentNode)
      worldPosition = position
      addDotRenderable(MaterialBuilder.orangeMaterial, coeff())
   }

   private fun coeff() = max(scaleSettings.diameter, 1f)
}
