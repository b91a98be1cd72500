/*
 * Reverts the latest step of shape construction, based on the ShapesSystem state read before any
 * change. A single point is removed alone. For a segment or polyline, the last segment and then
 * the last vertex are removed. A finished shape is first reopened as the current shape, with its
 * working plane restored. Each removed node is disabled and detached from the scene before
 * ShapesSystem drops it, then an Undo intent with a point count is dispatched.
 */
package net.bririvex.measuring.ar

import com.google.ar.sceneform.Scene

import net.bririvex.architecture.mvi.Store
import net.bririvex.measuring.ar.base.BaseIntent
import net.bririvex.measuring.ecs.systems.CurrentShapeState
import net.bririvex.measuring.ecs.systems.CurrentShapeState.EMPTY_SHAPE
import net.bririvex.measuring.ecs.systems.CurrentShapeState.FINISHED_SHAPE
import net.bririvex.measuring.ecs.systems.CurrentShapeState.POLYLINE
import net.bririvex.measuring.ecs.systems.CurrentShapeState.SINGLE_POINT
import net.bririvex.measuring.ecs.systems.CurrentShapeState.SINGLE_SEGMENT
import net.bririvex.measuring.ecs.systems.ShapesSystem
import net.bririvex.measuring.utils.getNode
import net.bririvex.measuring.utils.toNode

open class ShapeUndo(
	private val store: Store,
	private val scene: Scene,
	private val system: ShapesSystem,
	private val movingSegmentVisualizer: MovingSegmentVisualizer,
	private val targetController: TargetController
) {

	fun undo() {
		val currentShapeState = system.getCurrentShapeState()
		when (currentShapeState) {
			// Throws before anything is dispatched.
			EMPTY_SHAPE -> error("Tried to invoke undo on empty shape")
			SINGLE_POINT -> undoSinglePoint()
			SINGLE_SEGMENT, POLYLINE -> undoLastPoint()
			FINISHED_SHAPE -> undoFinishedShape()
			else -> Unit
		}
		// Uses the pre-undo state, so the dispatch knows whether a finished shape was reopened.
		dispatchUndo(currentShapeState)
	}

	private fun undoFinishedShape() {
		targetController.workingPlane = system.continueLastShape()
		// For a shape closed by closeShape, this removes the duplicate of the first point and its
		// closing segment.
		undoLastPoint()
	}

	private fun undoLastPoint() {
		// The segment goes first, while the point it ends at still exists.
		removeLastSegment()
		removeLastPoint()
	}

	private fun undoSinglePoint() {
		removeLastPoint()
	}

	private fun removeLastSegment() {
		system.getCurrentShapeLastSegmentVisualization().getNode().run {
			isEnabled = false
			this@ShapeUndo.scene.removeChild(this)
		}
		system.removeLastSegmentVisualization()
	}

	private fun removeLastPoint() {
		system.getCurrentShapeLastVertexPoint().toNode().run {
			isEnabled = false
			this@ShapeUndo.scene.removeChild(this)
		}
		system.removeLastPoint()
	}

	private fun dispatchUndo(shapeState: CurrentShapeState) {
		(if (shapeState == FINISHED_SHAPE) system.getCurrentShapeNumPoints()
		else system.getLastShapeNumPoints()).run {
			store.dispatch(BaseIntent.Undo(this))
		}
	}
}
