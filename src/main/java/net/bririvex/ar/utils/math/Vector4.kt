/*
 * Mutable four-component float vector with indexed access, a dot product, and conversions to a
 * Quaternion or to a Vector3 that drops t. Outside code can change components only through the
 * index setter.
 */
package net.bririvex.ar.utils.math

import com.google.ar.sceneform.math.Quaternion
import com.google.ar.sceneform.math.Vector3

class Vector4(x: Float = 0f, y: Float = 0f, z: Float = 0f, t: Float = 0f) {
    var x: Float = x
        private set
    var y: Float = y
        private set
    var z: Float = z
        private set
    var t: Float = t
        private set

    operator fun get(index: Int): Float = when (index) {
        0 -> x
        1 -> y
        2 -> z
        3 -> t
        else -> throw IllegalArgumentException("Index should be between 0 and 3.")
    }

    operator fun set(index: Int, value: Float) {
        when (index) {
            0 -> x = value
            1 -> y = value
            2 -> z = value
            3 -> t = value
            else -> throw IllegalArgumentException("Index should be between 0 and 3.")
        }
    }

    /**
     * Sums the four pairwise products; for example [1,2,3,4]·[1,1,1,1] = 10.
     */
    fun dot(other: Vector4) = x * other.x + y * other.y + z * other.z + t * other.t

    /**
     * Passes t as the quaternion's fourth component.
     */
    fun asQuaternion(): Quaternion {
        return Quaternion(x, y, z, t)
    }

    fun toVector3(): Vector3 {
        return Vector3(x, y, z)
    }

    /**
     * Compares with Float ==, so a NaN component never matches and 0.0 equals -0.0.
     */
    override fun equals(other: Any?): Boolean {
        if (other !is Vector4) {
            return false
        }
        return this.x == other.x
                && this.y == other.y
                && this.z == other.z
                && this.t == other.t
    }

    override fun toString(): String {
        return "[$x, $y, $z, $t]"
    }
}
