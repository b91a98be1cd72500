package net.bririvex.ar.ecs.components

import net.bririvex.ar.vgx.data.VGXMesh
import net.bririvex.architecture.ecs.Component

/**
 * Component that holds the raw geometric mesh data.
 */
data class RawGeometryComponent(val meshes: List<VGXMesh>):Component {
}
