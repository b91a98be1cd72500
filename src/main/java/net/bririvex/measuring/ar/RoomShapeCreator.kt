/*
 * Specializes ShapeCreator for closed wall outlines. Snapping to the first point only triggers
 * finishShape, and that step closes the loop back to the first point before the base finish runs.
 */
package net.bririvex.measuring.ar

import android.content.Context

import com.google.ar.core.Anchor
import com.google.ar.core.HitResult
import com.google.ar.sceneform.Scene

import net.bririvex.architecture.mvi.Store
import net.bririvex.measuring.ecs.systems.ShapesSystem

class RoomShapeCreator(
	store: Store,
	shapesSystem: ShapesSystem,
	scene: Scene,
	targetController: WorkingElementsProvider,
	provideContext: () -> Context,
	getAnchorFromHitResult: (HitResult) -> Anchor?
) : ShapeCreator(
	store, shapesSystem, scene, targetController, provideContext, getAnchorFromHitResult
) {

	override val shapeType = "wall"

	override fun finishShapeWhenSnapping() {
		finishShape()
	}

	override fun finishShape() {
		// With two or fewer points the call does nothing, so no closing point, label or
		// FinishShape intent is produced.
		if (pointNodes.size > 2) {
			closeShape()
			super.finishShape()
		}
	}
}
