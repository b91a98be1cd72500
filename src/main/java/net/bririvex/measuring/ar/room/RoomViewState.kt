/*
 * Room-only screen states that RoomReducer moves through after a shape is finished: choosing the
 * height input mode, entering the height, and viewing the room.
 */
package net.bririvex.measuring.ar.room

import net.bririvex.architecture.mvi.ViewState

sealed class RoomViewState : ViewState {
    object HeightInputModeSelection : RoomViewState()
    object ManualHeightInput : RoomViewState()
    data class InteractiveHeightInput(val isHeightOverThreshold: Boolean = false) : RoomViewState()
    object VirtualRoom : RoomViewState()
}
