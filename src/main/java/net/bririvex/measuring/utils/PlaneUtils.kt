/*
 * Filters ARCore trackables by the active PlaneMode. A plane passes only if its type matches the
 * mode, and HORIZONTAL_AND_VERTICAL admits every type.
 */
package net.bririvex.measuring.utils

import com.google.ar.core.Plane
import com.google.ar.core.Trackable

fun Plane.Type.isAllowedPlaneMode(currentPlaneMode: PlaneMode) =
    when (this) {
        Plane.Type.HORIZONTAL_DOWNWARD_FACING ->
            (currentPlaneMode == PlaneMode.HORIZONTAL_DOWNWARD)
                    || (currentPlaneMode == PlaneMode.HORIZONTAL_AND_VERTICAL)
        Plane.Type.HORIZONTAL_UPWARD_FACING ->
            (currentPlaneMode == PlaneMode.HORIZONTAL_UPWARD)
                    || (currentPlaneMode == PlaneMode.HORIZONTAL_AND_VERTICAL)
        Plane.Type.VERTICAL ->
            (currentPlaneMode == PlaneMode.HORIZONTAL_AND_VERTICAL)
    }

/**
 * Non-plane trackables and planes with a null type yield false.
 */
fun Trackable.isInAllowedPlaneMode(planeMode: PlaneMode) =
    (this as? Plane)?.run { type?.isAllowedPlaneMode(planeMode) } ?: false
