/*
 * Sealed root type for matrix decomposition results, which MatrixDecomposition extends.
 */
package net.bririvex.ar.utils.math

sealed class MatrixDecompositionResult
