/*
 * Floating action menu for the measurement viewer. The main button exports a photo, and the PDF
 * and Vwx buttons export those formats. Each action forwards to the communicator and then closes
 * the menu.
 */
package net.bririvex.measuring.viewmeasure

import android.view.View
import net.bririvex.measuring.R
import net.bririvex.widgets.FloatingActionMenuComponent
import net.bririvex.widgets.FloatingActionMenuComponent.ViewMeasureFABCommunicator

class ViewMeasureFloatingActionMenu(
    communicator: ViewMeasureFABCommunicator,
    overlay: View
) : FloatingActionMenuComponent(communicator, overlay) {

    override val actionMenuDrawableRes = R.drawable.ic_photo_camera

    /**
     * Casts on every call. The constructor accepts only a ViewMeasureFABCommunicator.
     */
    private fun communicator() = communicatorRef.get() as ViewMeasureFABCommunicator

    override fun onClickListenerInit(): (View) -> Unit {
        return { v ->
            when (v.id) {
                R.id.fab_export_as_pdf -> onExportAsPdfClicked()
                R.id.fab_export_as_vwx -> onExportAsVwxClicked()
                // The plus button goes through onActionMenuClicked. Any id not listed here is
                // ignored.
                plusFABId -> onActionMenuClicked()
                else -> {}
            }
        }
    }

    override fun actionMenuClickAction() {
        communicator().exportMeasurementAsPhoto()
        closeActionMenu()
    }

    private fun onExportAsPdfClicked() {
        communicator().exportMeasurementAsPdf()
        closeActionMenu()
    }

    private fun onExportAsVwxClicked() {
        communicator().exportMeasurementAsVwx()
        closeActionMenu()
    }
}
