/*
 * Internal Vector3 helpers for indexed reads, rescaling, weighted sums, subtraction and negation,
 * each returning a new vector.
 */
package net.bririvex.ar.utils.math

import com.google.ar.sceneform.math.Vector3

internal operator fun Vector3.get(index: Int): Float =
        when (index) {
            0 -> x
            1 -> y
            2 -> z
            else -> throw IllegalArgumentException("Index should be between 0 and 2.")
        }

/**
 * Divides by the current length, so a zero vector gives NaN components instead of throwing.
 */
internal fun Vector3.scaledTo(desiredLength: Float): Vector3 {
    val length = length()
    return Vector3(x * desiredLength / length, y * desiredLength / length, z * desiredLength / length)
}

internal fun Vector3.scaledToUnit(): Vector3 = scaledTo(1f)

/**
 * Computes a*aScale + b*bScale per component; for example (1,0,0) and (0,1,0) with scales 2 and 3
 * give (2,3,0).
 */
internal fun linearCombine(a: Vector3, b: Vector3, aScale: Float, bScale: Float): Vector3 {
    return Vector3(a.x * aScale + b.x * bScale, a.y * aScale + b.y * bScale, a.z * aScale + b.z * bScale)
}

internal operator fun Vector3.minus(other: Vector3): Vector3 = Vector3(x - other.x, y - other.y, z - other.z)
internal operator fun Vector3.unaryMinus(): Vector3 = Vector3(-x, -y, -z)
