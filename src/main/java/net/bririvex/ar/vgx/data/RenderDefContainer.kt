/*
 * Pairs an object id with its renderable definition and an optional flipped one.
 */
package net.bririvex.ar.vgx.data

import com.google.ar.sceneform.rendering.RenderableDefinition

data class RenderDefContainer(
    val objectId: String,
    val renderDef: RenderableDefinition,
    val flippedRenderDef: RenderableDefinition? = null
)
