package net.bririvex.ar.utils.math

import com.google.ar.sceneform.math.Matrix
import com.google.ar.sceneform.math.Vector3

/**
 * A 3x3 Matrix for representing orientation transformations.
 */
class Matrix3 {
    /**
     * Rows start as the identity, so the no-argument constructor gives determinant 1.
     */
    private var row1 = Vector3(1f, 0f, 0f)
    private var row2 = Vector3(0f, 1f, 0f)
    private var row3 = Vector3(0f, 0f, 1f)

    constructor()

    /**
     * Only rows 0 to 2 of the 4x4 are read; row 3 is ignored.
     */
    constructor(matrix4: Matrix) : this() {
        row1 = matrix4[0].toVector3()
        row2 = matrix4[1].toVector3()
        row3 = matrix4[2].toVector3()
    }

    /**
     * Retrieves a 3-dimensional vector from the matrix
     * @param index The row index (should be between 0 and 2)
     * @return The specified row as a Vector3
     */
    operator fun get(index: Int): Vector3 {
        // Returns the stored row itself, so reassigning through set is the way to change a row.
        return when (index) {
            0 -> row1
            1 -> row2
            2 -> row3
            else -> throw IllegalArgumentException("Matrix3 row index should be between 0 and 2.")
        }
    }

    /**
     * Sets a row of the matrix
     * @param index The row index (should be between 0 and 2)
     * @param value The new values to set the row to
     */
    operator fun set(index: Int, value: Vector3) {
        when (index) {
            // Stores the given vector, not a copy, so later changes to it can show in the matrix.
            0 -> row1 = value
            1 -> row2 = value
            2 -> row3 = value
            else -> throw IllegalArgumentException("Matrix3 row index should be between 0 and 2.")
        }
    }

    /**
     * Negates all values of the matrix
     */
    fun negate() {
        row1 = row1.negated()
        row2 = row2.negated()
        row3 = row3.negated()
    }

    /**
     * @return determinant of the matrix.
     */
    fun determinant(): Float {
        // The triple product row0 · (row1 × row2) equals the determinant; negative means the rows
        // form a reflection.
        val cross = Vector3.cross(this[1], this[2])
        return Vector3.dot(this[0], cross)
    }
}
