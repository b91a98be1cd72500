/*
 * Operator and conversion helpers for Sceneform vectors and ARCore pose translations. All return
 * new vectors except addHeight, which changes the receiver's y and returns it.
 */
package net.bririvex.arutils.math

import com.google.ar.core.Pose
import com.google.ar.sceneform.math.Vector3

private const val EPSILON = 1.0e-43f

inline fun Vector3.difference(other: Vector3): Float = (this - other).length()

inline operator fun Float.times(vector3: Vector3): Vector3 = vector3.scaled(this)

inline operator fun Vector3.minus(other: Vector3): Vector3 = Vector3.subtract(this, other)

inline operator fun Vector3.unaryMinus(): Vector3 = this.negated()

inline operator fun Vector3.plus(other: Vector3): Vector3 = Vector3.add(this, other)

inline fun Vector3.toList(): List<Float> = listOf(x, y, z)

/**
 * Needs at least three elements; extra ones are ignored, and fewer throw
 * IndexOutOfBoundsException.
 */
inline fun List<Float>.toVector3(): Vector3 = Vector3(this[0], this[1], this[2])

inline fun Vector3.addHeight(height: Float): Vector3 {
  y += height
  return this
}

inline fun Vector3.copy(x: Float = this.x, y: Float = this.y, z: Float = this.z): Vector3 {
  return Vector3(x, y, z)
}

inline fun Pose.getTranslationVector() = Vector3(tx(), ty(), tz())

infix fun Vector3.isAlmostCodirectionalWith(other: Vector3): Boolean {
  val signMatches = { a: Float, b: Float -> Math.signum(a) == Math.signum(b) }

  // Signs are compared per axis, so (1,0,0) and (2,0,0) pass, while (1,0,0) and (-1,0,0) fail
  // despite a zero cross product.
  return (signMatches(this.x, other.x)
    && signMatches(this.y, other.y)
    && signMatches(this.z, other.z))
    && (Vector3.cross(this, other).length() < EPSILON)
}
