package net.bririvex.arutils.math.geometry

import com.google.ar.sceneform.math.Vector3
import net.bririvex.arutils.math.isAlmostCodirectionalWith
import net.bririvex.arutils.math.minus

data class GeometricPlane(val a: Vector3, val b: Vector3, val c: Vector3) {
    fun pointAndNormalRepresentation(): PointAndNormalRepr {

        val v1 = a - b
        val v2 = a - c

        // Almost parallel edges, codirectional or opposite, would give a near-zero cross product and
        // no usable normal, so error() throws IllegalStateException instead.
        if (v1 isAlmostCodirectionalWith v2 || v1 isAlmostCodirectionalWith v2.negated()) {
            error("Vectors v1 and v2 don't define a plane")
        }

        val point = a
        val normal = Vector3.cross(v1, v2)

        return PointAndNormalRepr(point, normal)
    }

    data class PointAndNormalRepr(val point: Vector3, val normal: Vector3)
}
