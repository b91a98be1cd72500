/*
 * Holds the wall-height dialog's state: setViewState replaces it and notifies observers. setUnit
 * edits the current state in place, so observers are not called again, and it does nothing while
 * no state is set.
 */
package net.bririvex.measuring.dialogs.walls

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import net.bririvex.measuring.unitsettings.Unit

class WallHeightChoosingDialogViewModel : ViewModel() {
    val viewState = MutableLiveData<ViewState>()

    fun setViewState(onSaveAction: (Float) -> kotlin.Unit, distance: Float, defaultUnit: Unit) {
        viewState.value = ViewState(onSaveAction, distance, defaultUnit)
    }

    fun setUnit(newUnit: Unit) {
        viewState.value?.defaultUnit = newUnit
    }
}
