/*
 * Holds one object's collected vertices and submeshes, default and flipped, ready for building
 * RenderableDefinitions.
 */
package net.bririvex.ar.vgx

import com.google.ar.sceneform.rendering.RenderableDefinition.Submesh
import com.google.ar.sceneform.rendering.Vertex

internal data class RenderableDefinitionData(
    val vertices: List<Vertex>,
    val flippedVertices: List<Vertex>? = null,
    val submeshesLists: Pair<List<Submesh>, List<Submesh>>,
    val objectId: String,
)
