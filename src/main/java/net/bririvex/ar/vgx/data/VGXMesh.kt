/*
 * Builds one mesh step by step from flat float and int arrays, in a form ready for Sceneform
 * vertices. Each add method appends to its list and returns the mesh, so the calls can be chained.
 * Order matters: addNormals and addUVs pad to the current vertex count, so addVertices must come
 * first, and setMasked must come before addUVs for negation to apply.
 */
package net.bririvex.ar.vgx.data

import android.util.Log
import com.google.ar.sceneform.math.Vector3
import com.google.ar.sceneform.rendering.Color
import com.google.ar.sceneform.rendering.Vertex.UvCoordinate

class VGXMesh {

    val vertices = mutableListOf<Vector3>()
    val normals = mutableListOf<Vector3>()
    val uvs = mutableListOf<UvCoordinate>()
    val indices = mutableListOf<Int>()
    val color = Color()

    var materialId : Int = 0
        private set
    var isMasked : Boolean = false
        private set
    var hasPaddedNormals = false
        private set

    /**
     * Reads the array as x, y, z triples, one Vector3 per triple.
     */
    fun addVertices(positions : FloatArray) : VGXMesh {

        var i = 0
        while (i < positions.size) {
            vertices.add(Vector3(positions[i], positions[i + 1], positions[i + 2]))
            i += 3
        }
        return this
    }

    /**
     * Emits exactly one normal per vertex and ignores normals past that count. For 4 vertices and
     * 9 floats, i takes 0, 3 and 6 from the array, and i = 9 adds a zero normal and sets
     * hasPaddedNormals.
     */
    fun addNormals(normals : FloatArray) : VGXMesh {

        val count = vertices.size * 3
        var i = 0
        while (i < count) {
            if (i < normals.size)
                this.normals.add(Vector3(normals[i], normals[i + 1], normals[i + 2]))
            else {
                hasPaddedNormals = true
                Log.i("Normal", "added zero normal for index: $i, mesh: $this")
                this.normals.add(Vector3())
            }
            i += 3
        }
        return this
    }

    fun addUVs(uvs : FloatArray) : VGXMesh {

        // With no UVs at all, every vertex gets (0, 0).
        if (uvs.isEmpty()) {
            for (a in 0 until vertices.size) {
                this.uvs.add(UvCoordinate(0f, 0f))
            }
        } else {
            var i = 0
            while (i < uvs.size) {
                // Masked meshes negate both texture coordinates, for example (0.2, 0.7) becomes
                // (-0.2, -0.7).
                val tex = if (isMasked) UvCoordinate(-uvs[i], -uvs[i + 1]) else UvCoordinate(uvs[i], uvs[i + 1])
                this.uvs.add(tex)
                i += 2
            }
        }
        // A shorter UV list is padded with (0, 0) up to the vertex count; a longer one is left as
        // it is.
        if (this.uvs.size > 0 && vertices.size != this.uvs.size) {
            for(a in this.uvs.size until vertices.size)  this.uvs.add(UvCoordinate(0.0f, 0.0f))
        }

        return this
    }

    /**
     * Offsets each index by maxIndex, so indices [0, 1, 2] with maxIndex 5 become [5, 6, 7].
     */
    fun addIndices(meshIndices : IntArray, maxIndex : Int) : VGXMesh {
        indices.addAll(meshIndices.map { it + maxIndex })
        return this
    }

    /**
     * Mutates the shared Color instance in place and expects at least four components, in r, g, b,
     * a order.
     */
    fun addColor(color : FloatArray) : VGXMesh {
        this.color.r = color[0]
        this.color.g = color[1]
        this.color.b = color[2]
        this.color.a = color[3]
        return this
    }

    fun setMaterialID(materialID : Int) : VGXMesh {
        materialId = materialID
        return this
    }

    fun setMasked(isMasked: Boolean): VGXMesh {
        this.isMasked = isMasked
        return this
    }

    /**
     * Returns 0 both for an empty index list and for one whose largest index is 0.
     */
    fun maxIndex() : Int = indices.maxOrNull() ?: 0
}
