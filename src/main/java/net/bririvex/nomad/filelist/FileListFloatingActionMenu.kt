/*
 * Wires the file list's floating action menu buttons to actions on a communicator, building on
 * FloatingActionMenuComponent. The listener from onClickListenerInit picks an action by the
 * clicked view's id. Each option button calls one communicator method and then closes the menu,
 * while the plus button runs onActionMenuClicked. Clicks on any other id do nothing.
 */
package net.bririvex.nomad.filelist

import android.view.View
import net.bririvex.nomad.R
import net.bririvex.widgets.FloatingActionMenuComponent
import net.bririvex.widgets.FloatingActionMenuComponent.FileListFABCommunicator

class FileListFloatingActionMenu constructor(communicator: FileListFABCommunicator,
                                             overlay: View)
    : FloatingActionMenuComponent(communicator, overlay) {

    override fun onClickListenerInit(): (View) -> Unit {
        return { view ->
            when (view.id) {
                R.id.filelist_fab_create_folder -> {
                    onCreateFolderButtonClicked()
                }
                R.id.filelist_start_photogrammetry -> {
                    onPhotogrammetryButtonClicked()
                }
                R.id.filelist_fab_scan_barcode -> {
                    onBarcodeScannerButtonClicked()
                }
                R.id.filelist_fab_upload_photo -> {
                    onUploadPhotoButtonClicked()
                }
                // plusFABId comes from the base component, not from this file's resource ids.
                plusFABId -> {
                    onActionMenuClicked()
                }
            }
        }
    }


    /**
     * Each option handler calls the communicator first and then closes the menu.
     */
    private fun onUploadPhotoButtonClicked() {
        communicator().startCameraActivity()
        closeActionMenu()
    }

    private fun onBarcodeScannerButtonClicked() {
        communicator().startBarcodeScannerActivity()
        closeActionMenu()
    }

    private fun onPhotogrammetryButtonClicked() {
        communicator().startPhotogrammetryActivity()
        closeActionMenu()
    }

    private fun onCreateFolderButtonClicked() {
        communicator().showCreateFolderDialog()
        closeActionMenu()
    }

    /**
     * This override is left empty, so no extra action runs here.
     */
    override fun actionMenuClickAction() {}

    override val actionMenuDrawableRes: Int = R.drawable.ic_add

    /**
     * The reference's value is cast to FileListFABCommunicator. A null or a different type makes
     * the cast throw.
     */
    private fun communicator(): FileListFABCommunicator {
        return communicatorRef.get() as FileListFABCommunicator
    }
}
