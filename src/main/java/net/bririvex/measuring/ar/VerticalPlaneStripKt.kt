/*
 * Geometry on a strip between two vertex points: a vertical plane through its ends, and a test of
 * whether a point lies on the segment, ignoring height.
 */
@file:JvmName("VerticalPlaneStripKt")

package net.bririvex.measuring.ar

import com.google.ar.sceneform.math.Vector3
import net.bririvex.arutils.math.copy
import net.bririvex.arutils.math.geometry.GeometricPlane
import kotlin.math.abs

private const val EPSILON = 0.001f

/**
 * The third point sits one unit above the end, so the plane holds the vertical through both ends.
 */
fun VerticalPlaneStrip.getExtendedGeometricPlane(): GeometricPlane {
  val startPosition = start.worldPosition
  val endPosition = end.worldPosition
  return GeometricPlane(
    startPosition,
    endPosition,
    endPosition.copy(y = endPosition.y + 1f),
  )
}

// True when the point lies between start and end of the strip, compared in the XZ plane
infix fun Vector3.belongsTo(planeStrip: VerticalPlaneStrip): Boolean {
  val start = planeStrip.start.worldPosition
  val end = planeStrip.end.worldPosition
  // Near-axis segments use one parameter to avoid dividing by almost zero.
  if (abs(end.x - start.x) < EPSILON) {
    val tzOnly = (z - start.z) / (end.z - start.z)
    return abs(x - start.x) < EPSILON && tzOnly >= 0f && tzOnly <= 1f
  }
  if (abs(end.z - start.z) < EPSILON) {
    val txOnly = (x - start.x) / (end.x - start.x)
    return abs(z - start.z) < EPSILON && txOnly >= 0f && txOnly <= 1f
  }
  // Otherwise both parameters must agree: from (0,0) to (2,4), point (1,2) gives 0.5 each, so
  // true.
  val tx = (x - planeStrip.start.worldPosition.x) / (planeStrip.end.worldPosition.x - planeStrip.start.worldPosition.x)
  val tz = (z - planeStrip.start.worldPosition.z) / (planeStrip.end.worldPosition.z - planeStrip.start.worldPosition.z)
  return abs(tx - tz) < EPSILON && (tx >= 0f && tx <= 1f)
}
