/*
 * Splits a 4x4 Sceneform matrix into perspective, translation, scale, shear and rotation, and
 * returns either a MatrixDecomposition or an Error. decompose works on a copy scaled so its
 * bottom-right element is 1. It pulls out the perspective vector first and then the bottom row as
 * translation. It then passes the upper-left 3x3 to makeOrthonormal for scale and shear, and to
 * extractRotation for a quaternion. Perspective must come before translation, because it reads
 * localMatrix[3][3] before extractTranslation resets row 3.
 */
package net.bririvex.ar.utils.math

import com.google.ar.sceneform.math.Matrix
import com.google.ar.sceneform.math.Quaternion
import com.google.ar.sceneform.math.Vector3

import net.bririvex.arutils.math.transposed

const val EPSILON: Float = 1.0e-43f

/**
 * Decomposes the matrix into it's individual scale, translation, rotation and perspective
 * components, as represented by the MatrixDecomposition class.
 * @return A successful result of type MatrixDecomposition or an Error if decomposition failed for
 * some reason.
 */
fun Matrix.decompose(): MatrixDecompositionResult {
    // Copying the data array keeps the receiver unchanged by the division and row resets below.
    val localMatrixData = this.data.copyOf()
    val localMatrix = Matrix(localMatrixData)

    val a33 = localMatrix.data[15]
    if (epsilonEquals(a33, 0f)) {
        return Error("a33 is below epsilon threshold.")
    }

    // Dividing every element by a33 makes the bottom-right element 1; for example, a33 = 2 halves
    // all sixteen values.
    localMatrix.data.forEachIndexed { index, e -> localMatrix.data[index] = e / a33 }

    val perspectiveMatrixData = localMatrix.data
    val perspectiveMatrix = Matrix(perspectiveMatrixData)
    // Without its perspective column this matrix must be invertible, or the perspective system
    // cannot be solved and an Error is returned.
    perspectiveMatrix.data[3] = 0.0f
    perspectiveMatrix.data[7] = 0.0f
    perspectiveMatrix.data[11] = 0.0f
    perspectiveMatrix.data[15] = 1.0f

    if (epsilonEquals(perspectiveMatrix.determinant(), 0f)) {
        return Error("Perspective matrix determinant is zero. " + "Perspective matrix: " +
                perspectiveMatrix.prettyPrintable())
    }

    val perspectiveVector = extractPerspectiveVector(localMatrix, perspectiveMatrix)

    val translation = extractTranslation(localMatrix)

    val component3x3 = Matrix3(localMatrix)

    val orthogonalRhsResult = component3x3.makeOrthonormal()

    var scale = orthogonalRhsResult.first
    var shear = orthogonalRhsResult.second

    // A negative determinant means the basis contains a reflection, so flipping scale and every
    // row leaves a proper rotation.
    if (component3x3.determinant() < 0) {
        scale = scale.negated()
        component3x3.negate()
    }

    val rotation = extractRotation(component3x3)

    return MatrixDecomposition(scale, rotation, translation, shear, perspectiveVector)
}

/**
 * As the 3x3 matrix in the upper-left of the local matrix is composed of both scale and shear
 * components, we can access each part individually by making the 3x3 matrix orthonormal.
 */
fun Matrix3.makeOrthonormal(): Pair<Vector3, Vector3> {
    var scale = Vector3()
    var shear = Vector3()

    scale.x = get(0).length()
    this[0] = this[0].scaledToUnit()

    // Gram-Schmidt step: shear.z is row 1's part along unit row 0, which is removed and then
    // divided by row 1's new length. For example, rows (2,0,0), (1,3,0), (0,0,4) give scale
    // (2,3,4), shear.z 1/3 and the other shears 0.
    shear.z = Vector3.dot(get(0), get(1))
    this[1] = linearCombine(this[1], this[0], 1.0f, -shear.z)
    scale.y = this[1].length()
    this[1] = this[1].scaledToUnit()
    shear.z /= scale.y

    // Row 2 is made orthogonal to row 0 and then to row 1, and its shears are divided by scale.z
    // only after its length is known.
    shear.y = Vector3.dot(get(0), get(2))
    this[2] = linearCombine(this[2], this[0], 1.0f, -shear.y)

    shear.x = Vector3.dot(get(1), get(2))
    this[2] = linearCombine(this[2], this[1], 1.0f, -shear.x)

    scale.z = get(2).length()
    this[2] = this[2].scaledToUnit()

    shear.y /= scale.z
    shear.x /= scale.z

    return Pair(scale, shear)
}

private fun extractRotation(component3x3: Matrix3): Quaternion {
    val trace = component3x3[0].x + component3x3[1].y + component3x3[2].z
    // For the identity, trace 3 gives root 2, w 1, factor 0.25 and x = y = z = 0.
    if (trace > 0) {
        val root = Math.sqrt(trace + 1.0).toFloat()
        val quaternion = Quaternion()
        quaternion.w = root * 0.5f
        val factor = 0.5f / root
        quaternion.x = (component3x3[1].z - component3x3[2].y) * factor
        quaternion.y = (component3x3[2].x - component3x3[0].z) * factor
        quaternion.z = factor * (component3x3[0].y - component3x3[1].x)
        return quaternion
    }

    // Start from the largest diagonal element to keep the square root well-conditioned
    val nxt = intArrayOf(1, 2, 0)
    var i = 0
    if (component3x3[1].y > component3x3[0].x) i = 1
    if (component3x3[2].z > component3x3[i][i]) i = 2
    // nxt cycles 0, 1, 2, so j and k are the two axes after i.
    val j = nxt[i]
    val k = nxt[j]

    val root = Math.sqrt(component3x3[i][i] - component3x3[j][j] - component3x3[k][k]
            + 1.0).toFloat()
    val quaternion = Vector4()
    quaternion[i] = root * 0.5f
    val factor = 0.5f / root
    quaternion[j] = (component3x3[i][j] + component3x3[j][i]) * factor
    quaternion[k] = (component3x3[i][k] + component3x3[k][i]) * factor
    // Slot 3 gets the off-diagonal difference term that the first branch puts in w.
    quaternion[3] = factor * (component3x3[j][k] - component3x3[k][j])
    return quaternion.asQuaternion()
}

private fun extractTranslation(localMatrix: Matrix): Vector3 {
    val translationVector = localMatrix[3]
    // Row 3 holds the translation in its first three values and is reset to (0, 0, 0, 1)
    // afterwards.
    localMatrix.setRow(3, Vector4(0f, 0f, 0f, 1f))
    return Vector3(translationVector.x, translationVector.y, translationVector.z)
}

private fun extractPerspectiveVector(localMatrix: Matrix, perspectiveMatrix: Matrix): Vector4 {
    val perspectiveVector: Vector4
    // A non-negligible value in the last column of rows 0 to 2 means perspective is present;
    // otherwise (0, 0, 0, 1) is returned.
    if (epsilonNotEquals(localMatrix[0][3], 0f)
            || epsilonNotEquals(localMatrix[1][3], 0f)
            || epsilonNotEquals(localMatrix[2][3], 0f)) {

        val rightHandSide = Vector4(
                localMatrix[0][3],
                localMatrix[1][3],
                localMatrix[2][3],
                localMatrix[3][3]
        )

        val inversePerspectiveMatrix = perspectiveMatrix.inverted()
        val transposedInversePerspectiveMatrix = inversePerspectiveMatrix.transposed()
        localMatrix.clearPerspective()
        perspectiveVector = transposedInversePerspectiveMatrix * (rightHandSide)
    } else {
        perspectiveVector = Vector4(0f, 0f, 0f, 1f)
    }
    return perspectiveVector
}

private fun epsilonEquals(a: Float, b: Float, epsilon: Float= EPSILON): Boolean {
    // The comparison is strict, so a difference exactly equal to epsilon counts as not equal.
    return Math.abs(a - b) < epsilon
}

private fun epsilonNotEquals(a: Float, b: Float, epsilon: Float = EPSILON): Boolean {
    return !epsilonEquals(a, b, epsilon)
}
