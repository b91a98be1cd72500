/*
 * Describes a texture by Uri; both wraps default on, blending off, and builtTexture stays null
 * until assigned.
 */
package net.bririvex.ar.ecs.components

import android.net.Uri
import com.google.ar.sceneform.rendering.Texture

data class TextureComponent(val texturePath: Uri, val wrapModeS: Boolean = true, val wrapModeT: Boolean = true, val isBlended:Boolean = false, var builtTexture: Texture? = null)
