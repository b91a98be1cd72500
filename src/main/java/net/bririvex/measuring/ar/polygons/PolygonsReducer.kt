/*
 * Drives the state machine of point-by-point polygon measuring by mapping an intent and the
 * current state to the next state. transition dispatches on the intent type to one private method
 * per intent. Each of those methods accepts only certain prior states and throws
 * IllegalStateException for any other. Starting moves SeekingPlane to NoShape, each added point
 * counts up inside ShapeCreation, and finishing freezes the count in FinishedShape. Save or
 * discard leads to Exit, and undo steps back using a point count carried by the intent.
 */
package net.bririvex.measuring.ar.polygons

import net.bririvex.architecture.mvi.Intent
import net.bririvex.architecture.mvi.Reducer
import net.bririvex.architecture.mvi.ViewState
import net.bririvex.measuring.ar.base.BaseIntent
import net.bririvex.measuring.ar.base.BaseViewState
import net.bririvex.measuring.ar.base.BaseViewState.Exit
import net.bririvex.measuring.ar.base.BaseViewState.FinishedShape
import net.bririvex.measuring.ar.base.BaseViewState.NoShape
import net.bririvex.measuring.ar.base.BaseViewState.SeekingPlane
import net.bririvex.measuring.ar.base.BaseViewState.ShapeCreation

class PolygonsReducer : Reducer {

    override fun <T : Intent> transition(intent: T, currentState: ViewState): ViewState {
        // Any intent type not matched below throws rather than leaving the state unchanged.
        return when (intent) {
            is BaseIntent.StartSession -> transitionOnStartSession(currentState)
            is BaseIntent.AddPoint -> transitionOnPointAdded(currentState)
            is BaseIntent.FinishShape -> transitionOnFinishShape(currentState)
            is BaseIntent.Undo -> transitionOnUndo(currentState, intent.undoShapeNumPoints)
            is BaseIntent.SaveShape -> transitionOnSaveShape(currentState)
            is BaseIntent.DiscardShape -> transitionOnDiscardShape(currentState)
            else -> throw IllegalStateException("Illegal intent in when expression: $intent")
        }
    }

    private fun transitionOnStartSession(currentState: ViewState): ViewState = when (currentState) {
        is BaseViewState.SeekingPlane -> NoShape
        else -> {
            throw IllegalStateException("Intent: startSession but previous state was $currentState")
        }
    }

    /**
     * Adding a point from NoShape or FinishedShape starts a new count at one, so NoShape then
     * AddPoint gives ShapeCreation(1), and AddPoint again gives ShapeCreation(2).
     */
    private fun transitionOnPointAdded(currentState: ViewState): ViewState {
        return when (currentState) {
            is NoShape, is FinishedShape -> ShapeCreation(1)
            is ShapeCreation -> ShapeCreation(currentState.numPoints + 1)
            else -> {
                throw IllegalStateException("Intent: addPoint but previous state was $currentState")
            }
        }
    }

    private fun transitionOnFinishShape(currentState: ViewState): ViewState {
        return when (currentState) {
            is ShapeCreation -> FinishedShape(currentState.numPoints)
            else -> {
                throw IllegalStateException("Intent: finishShape but previous state was $currentState")
            }
        }
    }

    /**
     * From FinishedShape, undo restores ShapeCreation with the count the caller passes in, not the
     * finished shape's own count.
     */
    private fun transitionOnUndo(
        currentState: ViewState,
        previousShapeNumPoints: Int
    ): ViewState {
        return when (currentState) {
            is ShapeCreation -> transitionOnUndoWhenInShapeCreation(
                currentState.numPoints,
                previousShapeNumPoints
            )
            is FinishedShape -> ShapeCreation(previousShapeNumPoints)
            else -> {
                throw IllegalStateException("Intent: undo but previous state was $currentState")
            }
        }
    }

    private fun transitionOnUndoWhenInShapeCreation(
        shapeNumPoints: Int,
        previousShapeNumPoints: Int
    ): BaseViewState {
        // Trace for ShapeCreation(3) gives 2 and ShapeCreation(2); ShapeCreation(1) with previous
        // count 0 gives NoShape; ShapeCreation(1) with previous count 4 gives FinishedShape(4).
        val remainingNumPoints = shapeNumPoints - 1

        return when (remainingNumPoints) {
            0 -> when (previousShapeNumPoints) {
                0 -> NoShape
                else -> FinishedShape(previousShapeNumPoints)
            }
            else -> ShapeCreation(remainingNumPoints)
        }
    }

    /**
     * Only a finished shape can be saved; saving mid-creation throws.
     */
    private fun transitionOnSaveShape(currentState: ViewState): ViewState {
        return when (currentState) {
            is FinishedShape -> Exit
            else -> {
                throw IllegalStateException("Intent: saveShape but previous state was $currentState")
            }
        }
    }

    /**
     * Discarding is allowed from every state except Exit and any state not listed here, all of
     * which throw.
     */
    private fun transitionOnDiscardShape(currentState: ViewState): ViewState {
        return when (currentState) {
            is SeekingPlane, is NoShape, is ShapeCreation, is FinishedShape -> Exit
            else -> {
                throw IllegalStateException("Intent: discardShape but previous state was $currentState")
            }
        }
    }
}
