package net.bririvex.ar.utils.math

import com.google.ar.sceneform.math.Matrix

/**
 * Multiplies the vector onto a matrix
 */
operator fun Matrix.times(vector: Vector4): Vector4 {
    // Row i dotted with the vector gives component i, so this is M·v with v as a column.
    return Vector4(
        this[0].dot(vector),
        this[1].dot(vector),
        this[2].dot(vector),
        this[3].dot(vector)
    )
}

/**
 * Gets the determinant of the matrix
 */
fun Matrix.determinant(): Float {
    // 2x2 minors of rows 2 and 3, named by their columns; m2233 uses columns 2 and 3.
    val m2233: Float = this[2][2] * this[3][3] - this[3][2] * this[2][3]
    val m2133: Float = this[2][1] * this[3][3] - this[3][1] * this[2][3]
    val m2132: Float = this[2][1] * this[3][2] - this[3][1] * this[2][2]
    val m2033: Float = this[2][0] * this[3][3] - this[3][0] * this[2][3]
    val m2032: Float = this[2][0] * this[3][2] - this[3][0] * this[2][2]
    val m2031: Float = this[2][0] * this[3][1] - this[3][0] * this[2][1]
    // Each cofactor of row 0 is expanded along row 1 with alternating signs; identity gives (1, 0,
    // 0, 0).
    val cofactors = Vector4(
        (this[1][1] * m2233 - this[1][2] * m2133 + this[1][3] * m2132),
        -(this[1][0] * m2233 - this[1][2] * m2033 + this[1][3] * m2032),
        (this[1][0] * m2133 - this[1][1] * m2033 + this[1][3] * m2031),
        -(this[1][0] * m2132 - this[1][1] * m2032 + this[1][2] * m2031)
    )
    // Expansion along row 0; for the identity this is 1 · 1 = 1.
    return (this[0][0] * cofactors[0] + this[0][1] * cofactors[1] + this[0][2] * cofactors[2]
            + this[0][3] * cofactors[3])
}

/**
 * @return A new invert of the matrix. Doesn't modify the current matrix (opposite of
 * Matrix.invert which is mutating).
 * @throws IllegalStateException If the inversion failed
 */
fun Matrix.inverted(): Matrix {
    val result = Matrix()
    // invert reports failure by returning false, so a singular matrix throws here instead of
    // returning an unusable result.
    if (!Matrix.invert(this, result)) {
        throw IllegalStateException("Couldn't invert matrix " + prettyPrintable())
    }
    return result
}
