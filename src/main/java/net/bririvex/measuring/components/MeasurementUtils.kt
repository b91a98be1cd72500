/*
 * Geometry helpers for measurements: they gather every segment endpoint as a Vector3 and fold
 * those points into an axis-aligned bounding box. The box centre then drives the recentering,
 * which shifts every segment by one shared vector. Smaller helpers project a segment's start to 2D
 * and give the Euclidean distance between points.
 */
package net.bririvex.measuring.components

import com.google.ar.sceneform.math.Vector3
import net.bririvex.arutils.math.plus
import net.bririvex.arutils.math.toList
import net.bririvex.arutils.math.toVector3
import net.bririvex.arutils.math.unaryMinus
import kotlin.math.sqrt

/**
 * Returns a copy whose name and units are unchanged, and every start and end of every shape is
 * moved by the same vector.
 */
fun Measurement.recentered(): Measurement {
    val translationVector = calculateTranslationCorrection(this)
    return copy(
        shapes = this.shapes.map {
            it.copy(
                segments = translate(it.segments, translationVector)
            )
        }
    )
}

fun Measurement.listAllPoints(): List<Vector3> {
    return this.shapes.flatMap { it.listAllPoints() }
}

val Shape.aabb
    get(): Pair<Vector3, Vector3> {
        return findMainDiagonal(listAllPoints())
    }

val Measurement.aabb
    get(): Pair<Vector3, Vector3> {
        return findMainDiagonal(listAllPoints())
    }

fun findMainDiagonal(points: List<Vector3>): Pair<Vector3, Vector3> {
    // The fold is seeded with the first point, so an empty list makes first() throw. Example:
    // points (1,5,0) and (3,2,4) give min (1,2,0) and max (3,5,4).
    return points.fold(Pair(points.first(), points.first())) { acc, current ->
        val accMin = acc.first
        val accMax = acc.second
        val min = recalculateMinimum(current, accMin)
        val max = recalculateMaximum(current, accMax)
        Pair(min, max)
    }
}

private fun recalculateMinimum(current: Vector3, min: Vector3): Vector3 {
    val x = if (current.x < min.x) current.x else min.x
    val y = if (current.y < min.y) current.y else min.y
    val z = if (current.z < min.z) current.z else min.z
    return Vector3(x, y, z)
}

private fun recalculateMaximum(current: Vector3, accMax: Vector3): Vector3 {
    val x = if (current.x > accMax.x) current.x else accMax.x
    val y = if (current.y > accMax.y) current.y else accMax.y
    val z = if (current.z > accMax.z) current.z else accMax.z
    return Vector3(x, y, z)
}

/**
 * Only the start point is used: x and z (indices 0 and 2) for horizontal shapes, otherwise x and
 * y.
 */
fun Segment.flattenTo2D(isShapeOnHorizontalPlane: Boolean) = if (isShapeOnHorizontalPlane) {
    Pair(this.start[0], this.start[2])
} else {
    Pair(this.start[0], this.start[1])
}

private fun Shape.listAllPoints(): List<Vector3> {
    // Endpoints shared by adjacent segments appear twice, which does not change the min or max.
    return this.segments.flatMap { listOf(it.start.toVector3(),it.end.toVector3()) }
}

// Translation that moves the center of the bounding box to the origin.
private fun calculateTranslationCorrection(measurement: Measurement): Vector3 {
    val (first, second) = measurement.aabb
    // Example: a box from (0,0,0) to (2,4,6) sums to (2,4,6), which is halved and negated to
    // (-1,-2,-3).
    val params = first + second
    return -params.scaled(0.5f)
}

private fun translate(segments: List<Segment>, translationVector: Vector3): List<Segment> {
    return segments.map {
        val start = (it.start.toVector3() + translationVector).toList()
        val end = (it.end.toVector3() + translationVector).toList()
        it.copy(start = start, end = end)
    }
}

fun Vector3.distanceTo(end: Vector3): Float {
    val deltaX = end.x-this.x
    val deltaY = end.y-this.y
    val deltaZ = end.z-this.z
    return sqrt(deltaX*deltaX+deltaY*deltaY+deltaZ*deltaZ)
}
