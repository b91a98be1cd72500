/*
 * Holds one Sceneform rendering Color as an immutable, value-compared data holder.
 */
package net.bririvex.ar.ecs.components

import com.google.ar.sceneform.rendering.Color

data class ColorComponent(val color: Color)
