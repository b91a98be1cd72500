/*
 * A hit counts as a plane hit only when its pose lies inside that plane's polygon.
 */
package net.bririvex.arutils.collision

import com.google.ar.core.HitResult
import com.google.ar.core.Plane

val HitResult.isPlaneHit
  get() =
    trackable is Plane && (trackable as Plane).isPoseInPolygon(hitPose)
