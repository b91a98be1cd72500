/*
 * Holds the parts of a decomposed transform matrix; the defaults are unit scale, identity
 * rotation, and zero translation, skew and perspective.
 */
package net.bririvex.ar.utils.math

import com.google.ar.sceneform.math.Quaternion
import com.google.ar.sceneform.math.Vector3

data class MatrixDecomposition(
        val scale: Vector3 = Vector3.one(),
        val orientation: Quaternion = Quaternion(),
        val translation: Vector3 = Vector3.zero(),
        val skew: Vector3 = Vector3.zero(),
        val perspective: Vector4 = Vector4()
) : MatrixDecompositionResult()
