package net.bririvex.ar.ecs.components.decoration

import com.google.ar.sceneform.rendering.Color
import com.google.ar.sceneform.rendering.Material

/** Color apply data.*/
data class ColorData(
  val color: Color,
  var material: Material? = null
): DecorationData()
