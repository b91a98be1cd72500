/*
 * Adds quaternion multiplication as * and reads an ARCore pose's rotation.
 */
package net.bririvex.arutils.math

import com.google.ar.core.Pose
import com.google.ar.sceneform.math.Quaternion

inline operator fun Quaternion.times(other: Quaternion) = Quaternion.multiply(this, other)

inline val Pose.rotation get() = Quaternion(qx(), qy(), qz(), qw())
