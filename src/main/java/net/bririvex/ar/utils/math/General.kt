package net.bririvex.ar.utils.math

import com.google.ar.sceneform.math.Vector3

/**
 * Whether the vector represents a mirror symmetric transform
 */
fun Vector3.isMirrorSymmetry(): Boolean {
    val isNegative = { value: Float -> if (value < 0) 1 else 0 }
    // An odd count of negative axes mirrors: (-1, 1, 1) does, (-1, -1, 1) does not; zero counts as
    // positive.
    return (isNegative(x) + isNegative(y) + isNegative(z)) % 2 == 1
}
