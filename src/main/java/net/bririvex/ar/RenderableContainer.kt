package net.bririvex.ar

import com.google.ar.sceneform.rendering.ModelRenderable

/**
 * Pairs a model renderable with its object id; the flipped renderable defaults to null.
 */
data class RenderableContainer(val renderable: ModelRenderable, val objectId: String, val flippedRenderable: ModelRenderable? = null)
