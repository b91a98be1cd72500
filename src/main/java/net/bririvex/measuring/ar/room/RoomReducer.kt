/*
 * Maps each intent and the current view state to the next view state for room measuring. It holds
 * no fields, so the same inputs always give the same result. The flow runs SeekingPlane, NoShape,
 * ShapeCreation with a point count, FinishedShape, HeightInputModeSelection, manual or interactive
 * height input, VirtualRoom and finally Exit. Each handler checks that the current state allows
 * its intent and throws IllegalStateException otherwise, so intents must arrive in this order.
 */
package net.bririvex.measuring.ar.room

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
import net.bririvex.measuring.ar.room.RoomViewState.HeightInputModeSelection
import net.bririvex.measuring.ar.room.RoomViewState.InteractiveHeightInput
import net.bririvex.measuring.ar.room.RoomViewState.ManualHeightInput

class RoomReducer: Reducer {
    /**
     * Dispatches on the intent's runtime type to one handler. Base and room intents share this one
     * when, and any intent type not listed here throws.
     */
    override fun <T: Intent> transition(intent: T, currentState: ViewState): ViewState {
        return when (intent) {
            is BaseIntent.StartSession -> transitionOnStartSession(currentState)
            is BaseIntent.AddPoint -> transitionOnPointAdded(currentState)
            is BaseIntent.FinishShape -> transitionOnFinishShape(currentState)
            is BaseIntent.Undo -> transitionOnUndo(currentState)
            is RoomIntent.ChooseHeightMode -> transitionOnChooseHeightMode(currentState)
            is RoomIntent.ChooseHeightInteractively -> transitionOnChooseHeightInteractively(currentState)
            is RoomIntent.InteractiveHeightPassedThreshold -> transitionOnHeightPassedThreshold(intent.isOverThreshold, currentState)
            is RoomIntent.ChooseHeightManually -> transitionOnChooseHeightManually(currentState)
            is RoomIntent.VisualizeRoom -> transitionOnVisualizeRoom(currentState)
            is BaseIntent.SaveShape -> transitionOnSaveShape(currentState)
            is BaseIntent.DiscardShape -> transitionOnDiscardShape(currentState)
            else -> throw IllegalStateException("Illegal intent in when expression: $intent")
        }
    }

    /**
     * Valid only while already in interactive height input. It replaces that state with one
     * carrying the new flag, so repeated threshold crossings just toggle isHeightOverThreshold.
     */
    private fun transitionOnHeightPassedThreshold(isOverThreshold: Boolean, currentState: ViewState): ViewState {
        if (currentState !is RoomViewState.InteractiveHeightInput) throw IllegalStateException("Intent: interactiveHeightPassedThreshold but previous state was $currentState")
        return RoomViewState.InteractiveHeightInput(isOverThreshold)
    }

    /**
     * A session can start only from SeekingPlane, and it always yields an empty shape.
     */
    private fun transitionOnStartSession(currentState: ViewState) : ViewState {
        if (currentState !is BaseViewState.SeekingPlane) throw IllegalStateException("Intent: startSession but previous state was $currentState")
        return BaseViewState.NoShape
    }

    /**
     * Counts points: the first point from NoShape gives ShapeCreation(1) and each later point adds
     * one, so three AddPoint intents end at ShapeCreation(3).
     */
    private fun transitionOnPointAdded(currentState: ViewState) = when (currentState) {
        is BaseViewState.NoShape -> ShapeCreation(1)
        is ShapeCreation -> ShapeCreation(currentState.numPoints+1)
        else -> throw IllegalStateException("Intent: addPoint but previous state was $currentState")
    }

    /**
     * During creation, undo removes one point. From the room view it returns to FinishedShape with
     * a count of 0, not the earlier point count.
     */
    private fun transitionOnUndo(currentState: ViewState) = when (currentState) {
        is ShapeCreation -> transitionOnUndoWhenInShapeCreation(currentState.numPoints)
        is RoomViewState.VirtualRoom -> FinishedShape(0)
        else -> throw IllegalStateException("Intent: undo but previous state was $currentState")
    }

    /**
     * Removing the last point falls back to NoShape instead of ShapeCreation(0). For example, 1
     * gives NoShape and 4 gives ShapeCreation(3).
     */
    private fun transitionOnUndoWhenInShapeCreation(numPoints: Int) = if (numPoints-1 == 0) {
        NoShape
    } else {
        ShapeCreation(numPoints - 1)
    }

    /**
     * Finishing keeps the current point count, so ShapeCreation(5) becomes FinishedShape(5).
     */
    private fun transitionOnFinishShape(currentState: ViewState) = when (currentState) {
        is ShapeCreation ->
            FinishedShape(currentState.numPoints)
        else ->
            throw IllegalStateException("Intent: finishShape but previous state was $currentState")
    }

    private fun transitionOnChooseHeightMode(currentState: ViewState) =
        when (currentState) {
            is FinishedShape ->
                HeightInputModeSelection
            else ->
                throw IllegalStateException("Intent: chooseHeight but previous state was $currentState")
        }

    private fun transitionOnChooseHeightManually(currentState: ViewState) =
        when (currentState) {
            is HeightInputModeSelection ->
                ManualHeightInput
            else ->
                throw IllegalStateException("Intent: ChooseHeightManually but previous state was $currentState")
        }

    /**
     * Interactive input starts with the threshold flag set to true, unlike the data class default
     * of false.
     */
    private fun transitionOnChooseHeightInteractively(currentState: ViewState) =
        when (currentState) {
            is HeightInputModeSelection ->
                InteractiveHeightInput(true)
            else ->
                throw IllegalStateException("Intent: ChooseHeightInteractively but previous state was $currentState")
        }

    /**
     * Both height input paths lead here, and the interactive flag is not consulted.
     */
    private fun transitionOnVisualizeRoom(currentState: ViewState) =
        when (currentState) {
            is ManualHeightInput, is InteractiveHeightInput ->
                RoomViewState.VirtualRoom
            else ->
                throw IllegalStateException("Intent: visualizeRoom but previous state was $currentState")
        }

    /**
     * Saving is accepted only from the room view.
     */
    private fun transitionOnSaveShape(currentState: ViewState) =
        when (currentState) {
            is RoomViewState.VirtualRoom ->
                Exit
            else ->
                throw IllegalStateException("Intent: saveShape but previous state was $currentState")
        }

    /**
     * Discarding exits from plane seeking, an empty or in-progress shape, or the room view, but
     * not from FinishedShape or the height input states.
     */
    private fun transitionOnDiscardShape(currentState: ViewState) =
        when (currentState) {
            is SeekingPlane, is NoShape, is ShapeCreation, is RoomViewState.VirtualRoom ->
                Exit
            else ->
                throw IllegalStateException("Intent: saveShape but previous state was $currentState")
        }
}
