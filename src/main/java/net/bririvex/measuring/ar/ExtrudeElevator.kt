/*
 * Turns wall and ceiling hits into an extrusion height for the last drawn shape, measured from the
 * mean elevation of that shape's points. It picks a target elevation, snapping to a real ceiling
 * hit when that is close enough. ExtrudeSystem then resizes or removes the extrusion. Each time
 * currentHeight crosses zero, the store is told.
 */
package net.bririvex.measuring.ar

import com.google.ar.core.HitResult
import net.bririvex.architecture.mvi.Store
import net.bririvex.measuring.Constants
import net.bririvex.measuring.Either
import net.bririvex.measuring.ar.room.RoomIntent
import net.bririvex.measuring.ecs.systems.ShapesSystem
import net.bririvex.measuring.ecs.systems.extrude.ExtrudeSystem
import kotlin.math.abs

class ExtrudeElevator(
        private val shapesSystem: ShapesSystem,
        private val extrudeSystem: ExtrudeSystem,
        private val store: Store
) {
    var currentHeight = 0f
        private set

    fun elevate(wallHitResult: WallHitResult?, ceilingHitResult: Either<VirtualHitResult, HitResult?>) {
        // A null wall hit clears the selected wall in ExtrudeSystem.
        extrudeSystem.selectedWallEntity = wallHitResult?.wallEntity

        val extrudeHitElevation = wallHitResult?.worldPosition?.y
        // A Left (virtual) ceiling hit changes nothing. A Right null hit falls back to the wall
        // elevation, if there is one.
        ceilingHitResult.either(
                { },
                { hitResult ->
                    when {
                        hitResult != null -> trySnapToCeilingAndElevate(extrudeHitElevation, hitResult.hitPose.ty())
                        extrudeHitElevation != null -> elevate(extrudeHitElevation)
                    }
                })
    }

    fun calculateNewHeight(newElevation: Float): Float {
        return newElevation - getShapeElevation()
    }

    private fun trySnapToCeilingAndElevate(extrudeHitElevation: Float?, ceilingHitElevation: Float) {
        val shapeElevation = getShapeElevation()
        val ceilingHeight = ceilingHitElevation - shapeElevation
        // With no wall hit, the current height stands in for the wall height, so an extrusion
        // already near the ceiling can still snap to it.
        val wallHeight = extrudeHitElevation?.let { it - shapeElevation } ?: currentHeight
        when {
            // Example: shape at 0.1 and ceiling hit at 2.5 give a ceiling height of 2.4. A wall
            // height of 2.38 snaps to 2.5 when 0.02 is below SNAP_TOLERANCE; otherwise the wall
            // elevation is used.
            abs(ceilingHeight - wallHeight) < Constants.SNAP_TOLERANCE -> elevate(ceilingHitElevation)
            extrudeHitElevation != null -> elevate(extrudeHitElevation)
        }
    }

    private fun elevate(maxElevation: Float) {
        val newHeight = calculateNewHeight(maxElevation)
        when {
            newHeight <= 0f -> {
                // Dispatches false only when the height drops from positive to zero or below, not
                // on every frame spent below.
                if (this.currentHeight != 0f) {
                    extrudeSystem.removeExtrude()
                    store.dispatch(RoomIntent.InteractiveHeightPassedThreshold(false))
                }
                this.currentHeight = 0f
            }
            else -> {
                extrudeSystem.resizeFrameAndWalls(maxElevation = maxElevation)
                // True is sent only on the step up from zero.
                if (this.currentHeight == 0f) {
                    store.dispatch(RoomIntent.InteractiveHeightPassedThreshold(true))
                }
                this.currentHeight = newHeight
            }
        }
    }

    private fun getShapeElevation(): Float {
        // Uses the mean y of the points, so a sloped shape is measured from its average height.
        return shapesSystem.getLastShapePoints().map { it.worldPosition.y }.average().toFloat()
    }
}
