/*
 * Picks the largest uniform scale that fits the box's extents along the plane's two axes inside
 * the padded page.
 */
package net.bririvex.nomad.measure.export.pdf

import com.google.ar.sceneform.math.Vector3
import kotlin.math.min

internal fun calculateScaleCoefficient(planeType: PlaneType, min: Vector3, max: Vector3): Float {
    return when (planeType) {
        PlaneType.XY -> calculateCoefficient(max.x, min.x, max.y, min.y)
        PlaneType.XZ -> calculateCoefficient(max.x, min.x, max.z, min.z)
        PlaneType.ZY -> calculateCoefficient(max.z, min.z, max.y, min.y)
    }
}

private fun calculateCoefficient(
    maxWidth: Float,
    minWidth: Float,
    maxHeight: Float,
    minHeight: Float
): Float {
    // Throws when either max is below its min. A zero extent makes that ratio Infinity, so min
    // returns the other ratio.
    if (maxWidth < minWidth || maxHeight < minHeight) {
        throw WrongCoordinatesException("Impossible coordinates: maxWidth = $maxWidth, minWidth = $minWidth, maxHeight = $maxHeight, minHeight = $minHeight")
    }
    // Example: width 2 and height 1 give 1040 / 2 = 520 and 1554 / 1 = 1554, so the result is 520.
    val w = (PAGE_SIZE.width - 2 * PAGE_PADDING) / (maxWidth - minWidth)
    val h = (PAGE_SIZE.height - 2 * PAGE_PADDING) / (maxHeight - minHeight)
    return min(w, h)
}
