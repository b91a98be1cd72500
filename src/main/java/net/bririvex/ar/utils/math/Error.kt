package net.bririvex.ar.utils.math

/**
 * A failed matrix decomposition, with the reason.
 */
data class Error(val message: String) : MatrixDecompositionResult()
