/*
 * Pair of component indices (X_DIM, Y_DIM or Z_DIM) used as the page's horizontal and vertical
 * axes.
 */
package net.bririvex.nomad.measure.export.pdf

internal data class PlaneOfProjectionCoordinateIndices(
    val indexX: Int,
    val indexY: Int
)
