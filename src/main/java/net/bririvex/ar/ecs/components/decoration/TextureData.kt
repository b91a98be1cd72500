package net.bririvex.ar.ecs.components.decoration

import android.net.Uri
import com.google.ar.sceneform.rendering.Color
import com.google.ar.sceneform.rendering.Material
import com.google.ar.sceneform.rendering.Texture

/** Texture apply data.*/
data class TextureData(
  // Identity data.
  val texturePath: Uri,

  // Wrapping types.
  val wrapModeS: Boolean = true,
  val wrapModeT: Boolean = true,

  // Texture blending to Color.
  val isBlended: Boolean = false,

  // Cached data.
  var color: Color = Color(),
  var material: Material? = null,
  var builtTexture: Texture? = null

): DecorationData()
