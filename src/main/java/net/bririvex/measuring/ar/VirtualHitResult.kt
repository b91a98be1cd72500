/*
 * Hit on a virtual surface; a null position leaves the target unmoved.
 */
package net.bririvex.measuring.ar

import com.google.ar.sceneform.math.Vector3

data class VirtualHitResult(val worldPosition: Vector3?)
