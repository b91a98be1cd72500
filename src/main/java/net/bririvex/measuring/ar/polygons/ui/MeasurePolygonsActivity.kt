/*
 * Hosts the polygon measuring fragment and turns each store state into button states and toasts.
 * The fragment is created on first access of arFragment. States come from the view model's
 * LiveData, observed for the activity's lifecycle.
 */
package net.bririvex.measuring.ar.polygons.ui

import net.bririvex.measuring.R
import net.bririvex.measuring.setButtonEnabled
import net.bririvex.measuring.ar.base.BaseViewState.FinishedShape
import net.bririvex.measuring.ar.base.BaseViewState.NoShape
import net.bririvex.measuring.ar.base.BaseViewState.SeekingPlane
import net.bririvex.measuring.ar.base.BaseViewState.ShapeCreation
import net.bririvex.measuring.ar.base.Presenter
import net.bririvex.measuring.ar.base.ui.MeasureActivity

class MeasurePolygonsActivity : MeasureActivity() {

    /**
     * Reading arFragment the first time builds the fragment and adds it synchronously with
     * commitNow, so it is attached before it is returned.
     */
    override val arFragment by lazy {
        MeasurePolygonsFragment().also {
            supportFragmentManager.beginTransaction()
                .add(R.id.fragment_container, it).commitNow()
        }
    }

    override fun observeViewModelStateChanges(viewModel: Presenter) {
        // Exit is not handled here, so it produces no view change in this observer.
        viewModel.store.viewStateLiveData.observe(this) { state ->
            when {
                state is SeekingPlane -> putViewInSeekingPlaneState()
                state is NoShape -> putViewInPolygonsNoShapeState()
                state is ShapeCreation -> putViewInShapeCreationState(state.numPoints)
                state is FinishedShape -> putViewInFinishedShapeState()
            }
        }
    }

    private fun putViewInPolygonsNoShapeState() {
        super.putViewInNoShapeState()
        showToast(
            getString(R.string.measuring_on_plane_detected_polygons_title) + "\n" +
                    getString(R.string.measuring_on_plane_detected_polygons_message)
        )
    }

    private fun putViewInShapeCreationState(shapeSize: Int) {
        // For example, 1 point gives false and 2 or more points give true.
        val hasMultiplePoints = shapeSize > 1

        // The hint shows whenever the count becomes exactly three, including on an undo from four
        // back to three.
        if (shapeSize == 3) {
            showToast(
                getString(R.string.measuring_on_shape_creation_allowed_title) + "\n" +
                        getString(R.string.measuring_on_shape_creation_allowed_polygons_message)
            )
        }

        super.putViewInShapeCreationState(hasMultiplePoints)
    }

    override fun putViewInFinishedShapeState() {
        showToast(
            getString(R.string.measuring_on_shape_finished_title) + "\n" +
                    getString(R.string.measuring_on_shape_finished_message)
        )

        // Matches canSave, which returns true for FinishedShape; finishing is off because the
        // shape is already complete.
        undoButton.setButtonEnabled(true)
        finishShapeButton.setButtonEnabled(false)
        measureButton.setButtonEnabled(true)
        saveButton.setButtonEnabled(true)
    }
}
