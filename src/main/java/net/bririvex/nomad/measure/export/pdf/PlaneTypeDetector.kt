/*
 * Classifies a bounding box by the plane it mostly lies in, judged from its absolute extent along
 * each axis.
 */
package net.bririvex.nomad.measure.export.pdf

import com.google.ar.sceneform.math.Vector3
import kotlin.math.abs
import kotlin.math.min

internal fun detectPlane(min: Vector3, max: Vector3): PlaneType {
    val deltaX = deltaMinMax(min, max, X_DIM)
    val deltaY = deltaMinMax(min, max, Y_DIM)
    val deltaZ = deltaMinMax(min, max, Z_DIM)

    return choosePlaneType(deltaX, deltaY, deltaZ)

}

/**
 * Any index other than the three dimension constants throws WrongCoordinatesException.
 */
private fun deltaMinMax(min: Vector3, max: Vector3, coordinate: Int): Float {
    return when (coordinate) {
        X_DIM -> abs(max.x - min.x)
        Y_DIM -> abs(max.y - min.y)
        Z_DIM -> abs(max.z - min.z)
        else -> throw WrongCoordinatesException("Impossible dimension.")
    }
}
// the plane is the one perpendicular to the axis with the smallest extent
private fun choosePlaneType(deltaX: Float, deltaY: Float, deltaZ: Float): PlaneType {
    // Example: deltas X = 2, Y = 0.01, Z = 1 give XZ. On ties XZ wins, then XY, so a cube is XZ.
    return when {
        deltaY <= min(deltaX, deltaZ) -> PlaneType.XZ
        deltaZ <= min(deltaX, deltaY) -> PlaneType.XY
        else -> PlaneType.ZY
    }
}
