/*
 * A floating action menu for the measurement list that passes its two buttons to the communicator.
 * The plus button asks it to start a new measurement, the create-folder button asks it to show a
 * folder dialog, and both then close the menu. setupForFolder enables create-folder only when the
 * shown path is the user's measurements root.
 */
package net.bririvex.nomad.measure

import android.view.View
import net.bririvex.nomad.R
import net.bririvex.nomad.session.Session
import net.bririvex.widgets.FloatingActionMenuComponent

class MeasureEntryFloatingActionMenu(
    communicator: FloatingActionMenuComponent.MeasureEntryFABCommunicator,
    overlay: View): FloatingActionMenuComponent(communicator, overlay) {

    override val actionMenuDrawableRes = R.drawable.ic_create_measurement

    /**
     * Reads the stored reference on every access and casts it to the measure-specific interface
     * that the two actions below call.
     */
    private val communicator get() = communicatorRef.get() as FloatingActionMenuComponent.MeasureEntryFABCommunicator

    fun setupForFolder(currentPath: String) {
        // The comparison is exact, so any subfolder path, or the same path with a trailing slash,
        // disables the button.
        setCreateProjectButtonEnabled(currentPath == Session.requireUser().userMeasurementsDirectory)
    }

    override fun onClickListenerInit(): (View) -> Unit {
        return {
            // Clicks on any other view id are ignored.
            when (it.id) {
                R.id.fab_create_folder -> {
                    onCreateFolderButtonClicked()
                }
                plusFABId -> {
                    onActionMenuClicked()
                }
            }
        }
    }

    override fun actionMenuClickAction() {
        communicator.startMeasurementActivity()
        closeActionMenu()
    }

    private fun onCreateFolderButtonClicked() {
        communicator.showCreateFolderDialog()
        closeActionMenu()
    }

    private fun setCreateProjectButtonEnabled(enabled: Boolean) {
        // If the menu view is not available yet, the null-aware chain does nothing and the button
        // keeps its previous state.
        val fabView = getFloatingActionMenu()?.findViewById<View>(R.id.fab_create_folder)
        fabView?.isEnabled = enabled
    }
}
