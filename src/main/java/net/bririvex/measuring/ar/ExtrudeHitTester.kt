/*
 * Finds where the camera's forward ray meets the walls of an extruded shape. ExtrudeSystem
 * supplies one vertical plane strip per wall. The ray is intersected with each strip's extended
 * plane, and the hit is kept only if it lies ahead of the camera and inside the strip. Of those
 * hits, the one nearest the camera is returned, or null if no wall is hit.
 */
package net.bririvex.measuring.ar

import com.google.ar.core.Frame
import com.google.ar.sceneform.collision.Ray
import com.google.ar.sceneform.math.Quaternion
import com.google.ar.sceneform.math.Vector3
import net.bririvex.architecture.ecs.Entity
import net.bririvex.arutils.math.minus
import net.bririvex.arutils.math.plus
import net.bririvex.arutils.math.rotation
import net.bririvex.arutils.math.getTranslationVector
import net.bririvex.measuring.components.distanceTo
import net.bririvex.measuring.ecs.entities.WallEntity
import net.bririvex.measuring.ecs.systems.extrude.ExtrudeSystem

class ExtrudeHitTester(
        private val extrudeSystem: ExtrudeSystem,
        private val provideCurrentFrame: () -> Frame,
) {
    fun hitTest(entity: Entity): WallHitResult? {
        val cameraRay = getCameraRay()
        return findClosestRayCylinderIntersection(extrudeSystem.getVerticalCylindricalSurfaceForShape(entity), cameraRay)
    }

    private fun findClosestRayCylinderIntersection(verticalCylinder: Map<WallEntity, VerticalPlaneStrip>, ray: Ray): WallHitResult? {
        // Misses carry a null position and are dropped first, which makes the non-null assertion
        // in minByOrNull hold.
        return verticalCylinder
                .map { (wallEntity, planeStrip) -> hitTest(ray, planeStrip).toWallHit(wallEntity) }
                .filter { it.worldPosition != null }
                .minByOrNull { ray.origin.distanceTo(it.worldPosition!!) }
    }

    private fun getCameraRay(): Ray {
        return provideCurrentFrame().camera.pose.let {
            val origin = it.getTranslationVector()
            // The camera looks along its local forward axis, so rotating Vector3.forward by the
            // pose rotation gives the view direction.
            val direction = Quaternion.rotateVector(it.rotation, Vector3.forward())
            Ray(origin, direction)
        }

    }

    private fun hitTest(ray: Ray, planeStrip: VerticalPlaneStrip): VirtualHitResult {
        val plane = planeStrip.getExtendedGeometricPlane()
        val (point, normal) = plane.pointAndNormalRepresentation()
        // This is the ray-plane parameter t = dot(p - o, n) / dot(d, n), the distance along the
        // ray in direction-length units. Example: origin height 0, direction (0,0,-1), plane point
        // z = -2 with normal (0,0,1) gives t = 2.
        val distanceToShapeCenter = Vector3.dot(point - ray.origin, normal) / Vector3.dot(ray.direction, normal)

        val worldPosition = (ray.direction.scaled(distanceToShapeCenter) + ray.origin)
        return when {
            // t must be positive, which rejects planes behind the camera, and the point must fall
            // within the strip's finite bounds.
            distanceToShapeCenter > 0 && worldPosition belongsTo planeStrip -> VirtualHitResult(worldPosition)
            else -> VirtualHitResult(null)
        }
    }

    private fun VirtualHitResult.toWallHit(wallEntity: WallEntity) = WallHitResult(this.worldPosition, wallEntity)
}
