package net.bririvex.ar.utils.math

import com.google.ar.sceneform.math.Matrix

/**
 * Gets a 4-component Vector4 representing the required row of the matrix
 * @param index The required row of the matrix
 * @return A 4-component vector representing the required row of the matrix
 */
operator fun Matrix.get(index: Int): Vector4 {
    // Out-of-range indices throw IllegalArgumentException rather than reading unrelated elements.
    require(index in 0..3) { "Matrix row index should be between 0 and 3" }
    // Row i occupies data[4i] to data[4i + 3]; row 2 is data[8..11].
    val rowOffset = index * 4
    return Vector4(
        this.data[rowOffset + 0],
        this.data[rowOffset + 1],
        this.data[rowOffset + 2],
        this.data[rowOffset + 3]
    )
}

/**
 * Sets the specified row of the matrix to a new Vector4
 * @param index The required row of the matrix
 * @param newValue The new Vector4 to be set to the required row of the matrix
 */
fun Matrix.setRow(index: Int, newValue: Vector4) {
    // No range check here: index 4 gives offset 16 and fails past the 16-element array.
    val rowOffset = index * 4
    this.data[rowOffset + 0] = newValue.x
    this.data[rowOffset + 1] = newValue.y
    this.data[rowOffset + 2] = newValue.z
    this.data[rowOffset + 3] = newValue.t
}

/**
 * Resets the rightmost column of the matrix to contain no perspective (0 0 0 1)
 */
fun Matrix.clearPerspective() {
    // With four floats per row, elements 3, 7, 11 and 15 form the fourth column.
    this.data[3] = 0.0f;
    this.data[7] = 0.0f;
    this.data[11] = 0.0f;
    this.data[15] = 1.0f;
}

/**
 * @return A pretty-printable string of the matrix (designed for debugging)
 */
fun Matrix.prettyPrintable(): String {
    // The raw string keeps its newlines and leading indentation; meant only for logs and messages.
    return """
            ${this.data[0]} ${this.data[1]} ${this.data[2]} ${this.data[3]}
            ${this.data[4]} ${this.data[5]} ${this.data[6]} ${this.data[7]}
            ${this.data[8]} ${this.data[9]} ${this.data[10]} ${this.data[11]}
            ${this.data[12]} ${this.data[13]} ${this.data[14]} ${this.data[15]}
            """
}
