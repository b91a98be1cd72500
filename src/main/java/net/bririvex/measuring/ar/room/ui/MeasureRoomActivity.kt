/*
 * Drives the room-measuring screen from the view states that the presenter's store emits, mapping
 * each state to a set of enabled buttons, a toast, a dialog or a snackbar. The flow runs from
 * plane seeking through point placement to a finished shape. After that the activity itself
 * dispatches the intent that moves the store on to choosing how the wall height is entered. The
 * dialog buttons send intents for interactive or manual height input, and the manual path hands
 * its result to the room view model. The final virtual-room state shows a save snackbar, which is
 * dismissed if height mode selection is entered again.
 */
package net.bririvex.measuring.ar.room.ui

import android.content.DialogInterface
import android.os.Bundle
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.google.android.material.snackbar.Snackbar
import net.bririvex.measuring.R
import net.bririvex.measuring.ar.base.BaseViewState
import net.bririvex.measuring.ar.base.Presenter
import net.bririvex.measuring.ar.base.ui.MeasureActivity
import net.bririvex.measuring.ar.base.ui.MeasureFragment
import net.bririvex.measuring.ar.room.RoomIntent
import net.bririvex.measuring.ar.room.RoomViewState
import net.bririvex.measuring.ar.room.presenter.MeasureRoomViewModel
import net.bririvex.measuring.dialogs.DialogComposer
import net.bririvex.measuring.dialogs.MeasureDialogInterfaces
import net.bririvex.measuring.dialogs.walls.WallHeightChoosingDialogViewModel
import net.bririvex.measuring.dialogs.walls.WallHeightChoosingFragmentDialog
import net.bririvex.measuring.setButtonEnabled
import net.bririvex.measuring.unitsettings.UnitSettings

class MeasureRoomActivity : MeasureActivity(), MeasureDialogInterfaces.HeightChoosingModeDialog {
    companion object{
        /**
         * Tag under which the wall height dialog is shown in the support fragment manager.
         */
        const val wallHeightChoosingDialogTag = "wallHeightChoosingDialog"
    }

    /**
     * The fragment is created and committed with commitNow on first access, so it is already
     * attached when the getter returns. Later accesses reuse the same instance.
     */
    override val arFragment: MeasureFragment by lazy {
        val process = MeasureRoomFragment()
        supportFragmentManager.beginTransaction()
            .add(R.id.fragment_container, process)
            .commitNow()
        process
    }

    /**
     * Holds the last indefinite save snackbar so that a later height mode selection can dismiss
     * it; it stays null until the first finished measurement.
     */
    private var saveSnackbar:Snackbar? = null

    override fun observeViewModelStateChanges(viewModel: Presenter) {
        // The observer is tied to this activity's lifecycle, so states are only delivered while
        // the activity is active.
        viewModel.store.viewStateLiveData.observe(this, Observer {state ->
            when (state) {
                is BaseViewState.SeekingPlane -> putViewInSeekingPlaneState()
                is BaseViewState.NoShape -> this.putViewInRoomNoShapeState()
                is BaseViewState.ShapeCreation -> this.putViewInShapeCreationState(state.numPoints)
                is BaseViewState.FinishedShape -> {
                    // FinishedShape is passed through rather than waited in: once the buttons are
                    // set, ChooseHeightMode is dispatched so the store goes on to
                    // HeightInputModeSelection.
                    putViewInFinishedShapeState()
                    viewModel.store.dispatch(RoomIntent.ChooseHeightMode)
                }
                is RoomViewState.HeightInputModeSelection -> putViewInHeightInputModeSelectionState()
                is RoomViewState.ManualHeightInput -> putViewInManualChoosingHeightState()
                is RoomViewState.InteractiveHeightInput -> putViewInInteractiveChoosingHeightState(state.isHeightOverThreshold)
                is RoomViewState.VirtualRoom -> putViewInFinishedMeasurementState()
            }
        })
    }

    private fun putViewInRoomNoShapeState()
    {
        super.putViewInNoShapeState()
        showToast("${getString(R.string.measuring_on_plane_detected_room_title)}\n${getString(R.string.measuring_on_plane_detected_room_message)}")
    }

    private fun putViewInShapeCreationState(shapeSize: Int){
        // A room outline needs at least three points, so two points give false and three give
        // true.
        val allowFinish = shapeSize > 2
        // The hint toast appears only when the count reaches exactly three, not for every point
        // added after that.
        if(shapeSize==3) {
            showToast("${getString(R.string.measuring_on_shape_creation_allowed_title)}\n${getString(R.string.measuring_on_shape_creation_allowed_room_message)}")
        }
        putViewInShapeCreationState(allowFinish)
    }

    override fun putViewInFinishedShapeState() {
        undoButton.setButtonEnabled(true)
        finishShapeButton.setButtonEnabled(false)
        measureButton.setButtonEnabled(false)
        saveButton.setButtonEnabled(false)
    }

    private fun putViewInFinishedMeasurementState() {
        showSaveSnackbar()
        undoButton.setButtonEnabled(true)
        finishShapeButton.setButtonEnabled(false)
        measureButton.setButtonEnabled(false)
        saveButton.setButtonEnabled(true)
    }

    private fun putViewInInteractiveChoosingHeightState(isHeightOverThreshold:Boolean) {
        undoButton.setButtonEnabled(false)
        finishShapeButton.setButtonEnabled(false)
        // Measuring is allowed only while the interactively chosen height is over the threshold
        // reported in the state.
        measureButton.setButtonEnabled(isHeightOverThreshold)
        saveButton.setButtonEnabled(false)
    }

    private fun putViewInHeightInputModeSelectionState()
    {
        // A local copy lets the mutable property be smart-cast after the null check.
        val saveSnackbar = saveSnackbar
        if(saveSnackbar!=null)
            saveSnackbar.dismiss()
        showHeightModeSelectionDialog()
    }

    private fun putViewInManualChoosingHeightState()
    {
        startWallHeightDialog()
    }

    /**
     * Both dialog callbacks only dispatch an intent, and the store's next state decides what the
     * screen shows.
     */
    override fun interactiveHeightButton(dialog: DialogInterface, args: Bundle) {
        arFragment.viewModel.store.dispatch(RoomIntent.ChooseHeightInteractively)
    }

    override fun manualHeightButton(dialog: DialogInterface, args: Bundle) {
        arFragment.viewModel.store.dispatch(RoomIntent.ChooseHeightManually)
    }

    private fun showSaveSnackbar()
    {
        val message = getString(R.string.measuring_room_completed_message)
        val snackbar = Snackbar.make(findViewById(R.id.content), message, Snackbar.LENGTH_INDEFINITE)
        snackbar.setAction(R.string.save_dlg_ok) {
            // The snackbar action saves through the base activity's saveMeasurement.
            super.saveMeasurement(false)
        }
        snackbar.show()
        this.saveSnackbar = snackbar
    }

    private fun showHeightModeSelectionDialog()
    {
        val dlgComposer = DialogComposer()
        dlgComposer.showHeightModeSelectionDialog(supportFragmentManager, resources)
    }

    private fun startWallHeightDialog(){
        val model = ViewModelProviders.of(this).get(WallHeightChoosingDialogViewModel::class.java)
        // The cast relies on MeasureRoomFragment creating a MeasureRoomViewModel.
        val viewModel = arFragment.viewModel as MeasureRoomViewModel
        // The dialog starts at 0 in the current unit and reports the chosen height back through
        // onHeightChosen.
        model.setViewState(viewModel::onHeightChosen, 0.00f, UnitSettings.unit)
        WallHeightChoosingFragmentDialog().show(supportFragmentManager, wallHeightChoosingDialogTag)
    }

}
