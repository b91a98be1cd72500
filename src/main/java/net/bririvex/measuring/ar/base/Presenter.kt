/*
 * Sets out the contract a presenter fulfils. It exposes the MVI store, a LiveData of
 * SecondaryEvent values and a default plane mode, and it accepts commands to undo, save, finish
 * and measure.
 */
package net.bririvex.measuring.ar.base

import androidx.lifecycle.MutableLiveData
import net.bririvex.architecture.mvi.Store
import net.bririvex.measuring.ar.base.presenter.SecondaryEvent
import net.bririvex.measuring.utils.PlaneMode

interface Presenter {

    val store: Store

    val secondaryEventsLiveData: MutableLiveData<SecondaryEvent>

    val defaultPlaneMode : PlaneMode

    fun undo()

    fun canSave(): Boolean

    fun saveShapeToDevice(currentFolder: String, measurementName: String)

    fun finishShape()

    fun onMeasureClicked()
}
