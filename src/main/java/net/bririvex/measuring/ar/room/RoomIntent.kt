/*
 * Room-specific user actions that RoomReducer accepts alongside the base intents: choosing how to
 * give the height, crossing the interactive height threshold, and showing the room.
 */
package net.bririvex.measuring.ar.room

import net.bririvex.architecture.mvi.Intent

sealed class RoomIntent : Intent {
    object ChooseHeightMode : RoomIntent()
    object ChooseHeightManually : RoomIntent()
    object ChooseHeightInteractively : RoomIntent()
    data class InteractiveHeightPassedThreshold(val isOverThreshold: Boolean) : RoomIntent()
    object VisualizeRoom : RoomIntent()
}
