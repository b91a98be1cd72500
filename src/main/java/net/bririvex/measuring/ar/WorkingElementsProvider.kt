/*
 * Exposes the current working plane and pointer node; either may be null.
 */
package net.bririvex.measuring.ar

import com.google.ar.core.Plane
import com.google.ar.sceneform.Node

interface WorkingElementsProvider {
  var workingPlane: Plane?
  val pointerNode: Node?
}
