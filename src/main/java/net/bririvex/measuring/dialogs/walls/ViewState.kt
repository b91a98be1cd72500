/*
 * Save callback and distance fixed at creation, plus a changeable unit.
 */
package net.bririvex.measuring.dialogs.walls

import net.bririvex.measuring.unitsettings.Unit

data class ViewState(
    val onSaveAction: (Float) -> kotlin.Unit,

    val distance: Float,

    var defaultUnit: Unit
)
