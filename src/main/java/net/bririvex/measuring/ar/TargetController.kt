/*
 * Keeps one target node following AR hits: virtual hits only reposition it, while detected-plane
 * hits allowed by planeMode may also re-anchor it on the hit plane when switching is enabled, the
 * plane differs and the store is not in ShapeCreation. The snapping callback must be assigned
 * before the first detected-plane hit.
 */
package net.bririvex.measuring.ar

import com.google.ar.core.Anchor
import com.google.ar.core.HitResult
import com.google.ar.core.Plane
import com.google.ar.core.Pose
import com.google.ar.core.Trackable
import com.google.ar.sceneform.Scene
import com.google.ar.sceneform.math.Vector3
import com.google.ar.sceneform.ux.TransformationSystem
import net.bririvex.architecture.mvi.Store
import net.bririvex.measuring.Either
import net.bririvex.measuring.ar.base.BaseViewState
import net.bririvex.measuring.utils.PlaneMode
import net.bririvex.measuring.utils.isInAllowedPlaneMode

class TargetController(
  private val store: Store,
  private val scene: Scene,
  private val transformationSystem: TransformationSystem,
  private val getAnchorFromHitResult: (hitResult: HitResult) -> Anchor?
) :
  WorkingElementsProvider {

  /**
   * Null until a plane switch creates it; while null, every position update is skipped.
   */
  private var targetNode: TargetNode? = null
  /**
   * Returns a snapped position, or null to use the hit pose; reading it while unassigned throws.
   */
  lateinit var provideSnappingTargetPosition: (Pose) -> Vector3?

  /**
   * This property decides whether [targetNode] can switch between various planes while target node is updated.
   *
   * **Important**
   * The store restrains changing plane on targetNode (when state is ShapeCreation). This flag
   * enables additionally controlling plane switching.
   */
  var planeSwitchingEnabled: Boolean = true
  var planeMode: PlaneMode = PlaneMode.HORIZONTAL_UPWARD

  /**
   * Null when there is no node or its anchored trackable is not a Plane.
   */
  override var workingPlane: Plane?
    get() = targetNode?.anchorPlane as? Plane
    set(value) {
      targetNode?.anchorPlane = value
    }

  override val pointerNode
    get() = targetNode?.textureNode

  val targetPose
    get() = targetNode?.targetPose

  fun updateTargetNode(planeHitResult: Either<VirtualHitResult, HitResult?>) {
    planeHitResult.either(
      ::updateTargetNodeOnVirtualPlane,
      ::updateTargetNodeOnDetectedPlane
    )
  }

  private fun updateTargetNodeOnVirtualPlane(virtualHitResult: VirtualHitResult) {
    // Never creates the node, so virtual hits do nothing until a detected plane has produced one.
    virtualHitResult.worldPosition?.let { newTargetPosition ->
      targetNode?.setTargetPosition(newTargetPosition)
    }
  }

  private fun updateTargetNodeOnDetectedPlane(planeHitResult: HitResult?) {
    planeHitResult ?: return
    val trackable = planeHitResult.trackable
    val isPlaneAllowed = trackable.isInAllowedPlaneMode(planeMode)
    // A disallowed plane neither moves nor re-anchors the target.
    if (!isPlaneAllowed) {
      return
    }
    if (shouldMoveTargetToNewPlane(isPlaneAllowed, trackable)) {
      moveTargetNodeToPlane(planeHitResult)
    }

    val pose: Pose = planeHitResult.hitPose
    // Runs after re-anchoring so the position lands on the new node.
    targetNode?.setTargetPosition(getNewTargetPosition(pose))
  }

  private fun shouldMoveTargetToNewPlane(isPlaneAllowed: Boolean, trackable: Trackable): Boolean {
    val samePlane = targetNode?.anchorPlane == trackable
    val notDraggingState = store.getState() !is BaseViewState.ShapeCreation
    return planeSwitchingEnabled && !samePlane && isPlaneAllowed && notDraggingState
  }

  private fun addTargetNode(anchor: Anchor, plane: Trackable): TargetNode {
    return TargetNode(anchor, transformationSystem).apply {
      anchorPlane = plane
      setParent(this@TargetController.scene)
    }
  }

  private fun getNewTargetPosition(pose: Pose): Vector3 {
    return provideSnappingTargetPosition(pose) ?: pose.run { Vector3(tx(), ty(), tz()) }
  }

  private fun moveTargetNodeToPlane(planeHitResult: HitResult) {
    targetNode?.run {
      // The old anchor is detached before removal; if no new anchor is returned, targetNode stays
      // null and the next detected hit may retry the switch.
      anchor?.detach()
      removeWithChildNode()
    }
    targetNode = null
    getAnchorFromHitResult(planeHitResult)?.let { anchor ->
      targetNode = addTargetNode(anchor, planeHitResult.trackable)
    }
  }
}
