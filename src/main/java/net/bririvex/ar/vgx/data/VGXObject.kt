/*
 * Groups one object's meshes, transforms and lights under its id, with a flag for flipped
 * instances.
 */
package net.bririvex.ar.vgx.data

class VGXObject(
    val objectId: String
) {
    var meshes: List<VGXMesh> = mutableListOf()
    var transforms: List<FloatArray> = mutableListOf()
    var lights: MutableList<VGXLight> = mutableListOf()

    var hasFlippedInstances: Boolean = false

}
