/*
 * Six view-volume bounds, passed to and returned from the camera projection helpers.
 */
package net.bririvex.arutils.camera

data class ViewVolumeExtents(val l: Float, val r: Float, val b: Float, val t: Float, val n: Float, val f: Float)
