/*
 * Builds a shape in the AR scene one point at a time, keeping ShapesSystem and the store in step.
 * The first point becomes an AnchorNode on the scene. Each later point is a plain Node parented to
 * that anchor and placed in its local space, so the whole shape follows the anchor. After each
 * point, a segment is added and AddPoint is dispatched. getFirstPointWhenSnapping updates
 * isSnapping, which makes the next addPoint finish the shape instead of adding a point.
 * movingSegmentVisualizer must be assigned before any finish.
 */
package net.bririvex.measuring.ar

import android.content.Context

import com.google.ar.core.Anchor
import com.google.ar.core.HitResult
import com.google.ar.core.Pose
import com.google.ar.sceneform.AnchorNode
import com.google.ar.sceneform.Node
import com.google.ar.sceneform.Scene
import com.google.ar.sceneform.math.Vector3

import net.bririvex.arutils.math.difference
import net.bririvex.measuring.Constants
import net.bririvex.measuring.Either
import net.bririvex.measuring.MaterialBuilder
import net.bririvex.measuring.addDotRenderable
import net.bririvex.measuring.ar.base.BaseIntent
import net.bririvex.measuring.ecs.components.SegmentVisualizationImpl
import net.bririvex.measuring.ecs.components.VertexPointImpl
import net.bririvex.measuring.ecs.systems.CurrentShapeState
import net.bririvex.measuring.ecs.systems.ShapesSystem
import net.bririvex.measuring.nodes.area.ScalableAreaLabelsRenderer
import net.bririvex.measuring.utils.toNode
import net.bririvex.measuring.vibrate
import net.bririvex.architecture.mvi.Store

open class ShapeCreator(
	protected val store: Store,
	private val shapesSystem: ShapesSystem,
	private val scene: Scene,
	private val targetController: WorkingElementsProvider,
	private val provideContext: () -> Context,
	private val getAnchorFromHitResult: (HitResult) -> Anchor?
) {

	/**
	 * Written only by checkForSnapping and read by addPoint, so snapping depends on the last pose
	 * checked.
	 */
	private var isSnapping = false

	lateinit var movingSegmentVisualizer: MovingSegmentVisualizer

	protected open val shapeType: String = "polyline"

	/**
	 * Rebuilt from ShapesSystem on every access, in its vertex order; there is no cached list to
	 * keep in sync.
	 */
	protected val pointNodes: List<Node>
		get() = shapesSystem.getCurrentShapeVertexPoints().map { it.toNode() }

	fun addPoint(planeHitResult: Either<VirtualHitResult, HitResult?>) {
		// When snapping, the hit result is ignored entirely.
		if (isSnapping) {
			finishShapeWhenSnapping()
		} else if (planeHitResult is Either.Right) {
			// A Right holding null, meaning no plane was hit, adds nothing.
			addPointOnDetectedPlane(planeHitResult.b)
		} else if (planeHitResult is Either.Left) {
			addPointOnVirtualPlane(planeHitResult.a)
		}
	}

	fun lastPoint(): Node? = if (pointNodes.isNotEmpty()) pointNodes.last() else null

	open fun finishShape() {
		movingSegmentVisualizer.disable()
		// Without a working plane nothing is finished and nothing is dispatched, though the moving
		// segment is already disabled.
		targetController.workingPlane?.let { plane ->
			val shape =
				shapesSystem.finishShape(plane, shapeType).second
			// The area label is placed at the last point of the shape just finished.
			shapesSystem.getLastShapePoints().map { it.toNode() }.last()
				.let { ScalableAreaLabelsRenderer(provideContext).render(shape, it) }
			store.dispatch(BaseIntent.FinishShape)
		}
	}

	fun closeShape() {
		// Zero in anchor space is the anchor itself, so this adds a copy of the first point that
		// closes the outline.
		addNonAnchorNode(localPositionInAnchorSpace = Vector3.zero()).let {
			VertexPointImpl(it)
		}.run {
			shapesSystem.addPoint(this)
		}
		addSegment()
		store.dispatch(BaseIntent.AddPoint)
	}

	fun getFirstPointWhenSnapping(hitPose: Pose): Vector3? =
		if (checkForSnapping(hitPose)) getFirstPointPosition() else null

	protected open fun finishShapeWhenSnapping() {
		closeShape()
		finishShape()
	}

	private fun addPointOnDetectedPlane(planeHitResult: HitResult?) {
		planeHitResult?.let {
			// An empty point list means this hit starts a new shape and must create the anchor.
			if (pointNodes.isEmpty()) {
				addFirstPoint(planeHitResult)
			} else {
				val translation = Vector3(
					it.hitPose.tx(), it.hitPose.ty(), it.hitPose.tz()
				)
				// Converts the world hit position into the anchor's local space, matching how
				// addNonAnchorNode positions children.
				val localPosition = shapeAnchorPoint().worldToLocalPoint(translation)
				addNonAnchorPointOnPosition(localPosition)
			}
		}
	}

	private fun addFirstPoint(planeHitResult: HitResult) {
		addAnchorNode(planeHitResult).let {
			shapesSystem.addPoint(VertexPointImpl(it))
			store.dispatch(BaseIntent.AddPoint)
		}
	}

	private fun addPointOnVirtualPlane(virtualHitResult: VirtualHitResult) {
		// A null world position, where the camera ray does not meet the plane, is ignored.
		virtualHitResult.worldPosition?.let {
			val localPositionOnAnchorPlane = shapeAnchorPoint().worldToLocalPoint(it)
			addNonAnchorPointOnPosition(localPositionOnAnchorPlane)
		}
	}

	private fun addNonAnchorPointOnPosition(localPositionOnAnchorPlane: Vector3) {
		val newPointNode =
			addNonAnchorNode(localPositionInAnchorSpace = localPositionOnAnchorPlane)
		VertexPointImpl(newPointNode).let {
			shapesSystem.addPoint(it)
		}
		// addSegment must run after the point is stored, because it reads the new point as the
		// last one.
		addSegment()
		store.dispatch(BaseIntent.AddPoint)
	}

	// The first point of a shape is its anchor; later points are positioned relative to it.
	private fun shapeAnchorPoint(): AnchorNode {
		check(pointNodes.isNotEmpty()) { "Tried to get anchor point for shape but it has no points." }
		// Relies on addFirstPoint having made the first node an AnchorNode; any other node type
		// makes the cast throw.
		return pointNodes.first() as AnchorNode
	}

	private fun checkForSnapping(pose: Pose): Boolean {
		// Snapping is only possible while the shape is a polyline, and leaving that state resets
		// it.
		if (shapesSystem.getCurrentShapeState() != CurrentShapeState.POLYLINE) {
			isSnapping = false
		} else {
			val distance =
				Vector3(pose.tx(), pose.ty(), pose.tz()).difference(getFirstPointPosition())
			isSnapping.let { previousSnappingState ->
				isSnapping = distance < Constants.snappingThreshold
				if (isSnapping && !previousSnappingState) {
					vibrate(provideContext())
				}
			}
		}
		return isSnapping
	}

	private fun getFirstPointPosition(): Vector3 = pointNodes.first().worldPosition

	private fun addAnchorNode(centerHitResult: HitResult) = AnchorNode(
		getAnchorFromHitResult(centerHitResult)
	).apply {
		setParent(this@ShapeCreator.scene)
		addDotRenderable(MaterialBuilder.orangeMaterial)
	}

	private fun addNonAnchorNode(localPositionInAnchorSpace: Vector3) = Node().apply {
		setParent(shapeAnchorPoint())
		addDotRenderable(MaterialBuilder.orangeMaterial)
		localPosition = localPositionInAnchorSpace
	}

	private fun addSegment() {
		// A lone point has no predecessor, so no segment is made.
		if (shapesSystem.getCurrentShapeState() != CurrentShapeState.SINGLE_POINT) {
			// Passes the previous and the newest point, plus the shape's first point.
			val segmentNode = addSegmentNode(
				pointNodes[pointNodes.size - 2], pointNodes.last(),
				pointNodes[0], provideContext
			)
			SegmentVisualizationImpl(segmentNode).let {
				shapesSystem.addSegmentVisualization(it)
			}
		}
	}
}
