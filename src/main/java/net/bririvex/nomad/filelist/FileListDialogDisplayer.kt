/*
 * Builds and shows the file list screen's dialogs, with each method setting one dialog's title,
 * message, buttons and arguments before calling show. Every method starts from getVWDialogBuilder,
 * which attaches the fragment manager given at construction, so all dialogs are hosted by that
 * manager. The class passed to setListenersInterface names the callback type for button presses.
 * The Bundle arguments carry values such as a file path or a dismiss-selection number along with
 * the dialog. All text is read from the Resources given at construction.
 */
package net.bririvex.nomad.filelist

import android.content.res.Resources
import android.os.Bundle
import androidx.fragment.app.FragmentManager
import net.bririvex.nomad.R
import net.bririvex.vwdialogmanager.VWDialogBuilder
import net.bririvex.widget.dialog.DialogInterfaces.I3DFileNotGeneratedDlg
import net.bririvex.widget.dialog.DialogInterfaces.IConnectionProblemDialog
import net.bririvex.widget.dialog.DialogInterfaces.ICreateFolderDialog
import net.bririvex.widget.dialog.DialogInterfaces.IDeleteDialog
import net.bririvex.widget.dialog.DialogInterfaces.IDropboxRevokedDialog
import net.bririvex.widget.dialog.DialogInterfaces.IGenerate3dDialog
import net.bririvex.widget.dialog.DialogInterfaces.IGoogleDriveRevokedDialog
import net.bririvex.widget.dialog.DialogInterfaces.IProcessPdfDialog
import net.bririvex.widget.dialog.DialogInterfaces.IUnmountConfirmationDialog
import net.bririvex.widget.dialog.DialogInterfaces.IVssNotEnabledDialog

/**
 * The fragment manager stays private and is used only to host dialogs, while the resources are
 * public.
 */
class FileListDialogDisplayer constructor(
        private val fragmentManager: FragmentManager,
        val resource: Resources
) {

    /**
     * The tag "not_valid_images_count" identifies this dialog. It has only a close button and sets
     * no listener interface.
     */
    fun showInvalidPhotogrammetryJobDialog() {
        getVWDialogBuilder()
                .setDialogTag("not_valid_images_count")
                .setDialogTitle(resource.getString(R.string.warning))
                .setDialogMessage(resource.getString(R.string.photogrammetry_not_valid_image_count))
                .setNegativeButtonTextId(R.string.dialog_close)
                .show()
    }

    /**
     * The caller's bundle is passed through unchanged. The title is given as a resource id and no
     * message is set. It shares the ICreateFolderDialog listener type with showCreateFolderDialog.
     */
    fun showPhotogrammetryDialog(args: Bundle) {
        getVWDialogBuilder()
                .setListenersInterface(ICreateFolderDialog::class.java)
                .setPositiveButtonTextId(R.string.photogrammetry_dialog_positive_button)
                .setNegativeButtonTextId(R.string.dialog_cancel)
                .setDialogTitleResId(R.string.photogrammetry_dialog_title)
                .setArgs(args)
                .show()
    }

    /**
     * The positive button is labelled "more info" rather than a confirmation. The caller's args
     * are attached as given.
     */
    fun showVssNotEnabledDialog(args: Bundle) {
        getVWDialogBuilder()
                .setListenersInterface(IVssNotEnabledDialog::class.java)
                .setDialogTitle(resource.getString(R.string.filelist_vss_not_enabled_dialog_title))
                .setDialogMessage(resource.getString(R.string.filelist_vss_not_enabled_dialog_message))
                .setPositiveButtonTextId(R.string.dialog_more_info)
                .setNegativeButtonTextId(R.string.dialog_cancel)
                .setArgs(args)
                .show()
    }

    /**
     * This is a yes/no prompt whose args come straight from the caller, for the IProcessPdfDialog
     * listener to read.
     */
    fun showGeneratePDFDialog(args: Bundle) {
        getVWDialogBuilder()
                .setListenersInterface(IProcessPdfDialog::class.java)
                .setDialogTitle(resource.getString(R.string.filelist_process_pdf_title))
                .setDialogMessage(resource.getString(R.string.filelist_process_pdf_message))
                .setPositiveButtonTextId(R.string.dialog_yes)
                .setNegativeButtonTextId(R.string.dialog_no)
                .setArgs(args)
                .show()
    }

    /**
     * The caller's number is stored under "DialogDismissSelection" so the IGenerate3dDialog
     * listener can read it back from the dialog's arguments.
     */
    fun showGenerate3DModelDialog(dialogDismissSelectionAction: Int) {
        val bundle = Bundle().apply {
            putInt("DialogDismissSelection", dialogDismissSelectionAction)
        }
        getVWDialogBuilder()
                .setListenersInterface(IGenerate3dDialog::class.java)
                .setDialogTitle(resource.getString(R.string.filelist_generate_3d_title))
                .setListenersInterface(IGenerate3dDialog::class.java)
                .setDialogMessage(resource.getString(R.string.filelist_generate_3d_message))
                .setPositiveButtonTextId(R.string.dialog_yes)
                .setNegativeButtonTextId(R.string.dialog_no)
                .setArgs(bundle)
                .show()
    }

    /**
     * The message comes from the login I/O error string. The dialog has no title and a single
     * positive button using the platform's "yes" text.
     */
    fun showConnectionProblemDialog(){
        getVWDialogBuilder()
                .setListenersInterface(IConnectionProblemDialog::class.java)
                .setDialogMessage(resource.getString(R.string.login_error_io_exception))
                .setPositiveButtonTextId(android.R.string.yes)
                .show()
    }

    /**
     * The message joins two strings with one space between them. The local path is stored under
     * "localFilePath" for the I3DFileNotGeneratedDlg listener.
     */
    fun show3DFileNotGeneratedDialog(localFilePath: String) {
        val bundle = Bundle().apply {
            putString("localFilePath", localFilePath)
        }
        getVWDialogBuilder()
                .setListenersInterface(I3DFileNotGeneratedDlg::class.java)
                .setDialogTitle(resource.getString(R.string.filelist_no_3d_project))
                .setDialogMessage(resource.getString(R.string.filelist_files_not_processed_message) + " " +
                        resource.getString(R.string.filelist_would_you_like_to_process_files))
                .setPositiveButtonTextId(R.string.dialog_yes)
                .setNegativeButtonTextId(R.string.dialog_no)
                .setArgs(bundle)
                .show()
    }

    /**
     * The path is stored in the bundle, but no listener interface is set here. The only button is
     * neutral.
     */
    fun showSharedFileNotProcessedDialog(localFilePath: String) {
        val bundle = Bundle().apply {
            putString("localFilePath", localFilePath)
        }
        getVWDialogBuilder()
                .setDialogTitle(resource.getString(R.string.filelist_no_3d_project))
                .setDialogMessage(resource.getString(R.string.filelist_shared_file_no_3d_project_message))
                .setNeutralButtonTextId(R.string.ok_confirmation)
                .setArgs(bundle)
                .show()
    }

    /**
     * This dialog is tagged "dropbox_revoked_dialog_title", and its listener type is
     * IDropboxRevokedDialog with a single OK button.
     */
    fun showDropboxAccessRevokedDlg() {
        getVWDialogBuilder()
                .setListenersInterface(IDropboxRevokedDialog::class.java)
                .setDialogTag("dropbox_revoked_dialog_title")
                .setDialogTitle(resource.getString(R.string.dropbox_revoked_dialog_title))
                .setDialogMessage(resource.getString(R.string.dropbox_revoked_dialog_message))
                .setPositiveButtonTextId(R.string.ok_confirmation)
                .show()
    }

    /**
     * It uses its own tag and listener type, and the same title string as the Dropbox dialog with
     * a Google Drive message.
     */
    fun showGoogleDriveAccessRevokedDlg() {
        getVWDialogBuilder()
                .setListenersInterface(IGoogleDriveRevokedDialog::class.java)
                .setDialogTag("google_drive_revoked_dialog_title")
                .setDialogTitle(resource.getString(R.string.dropbox_revoked_dialog_title))
                .setDialogMessage(resource.getString(R.string.google_drive_revoked_dialog_message))
                .setPositiveButtonTextId(R.string.ok_confirmation)
                .show()
    }

    /**
     * The bundle carries the current folder and sets CURRENT_DIALOG to "CreateFolderDialog". Its
     * listener type is the same one showPhotogrammetryDialog uses.
     */
    fun showCreateFolderDialog(currentFolder: String){
        val bundle = Bundle().apply {
            putString("CURRENT_FOLDER", currentFolder)
            putString("CURRENT_DIALOG", "CreateFolderDialog")
        }
        getVWDialogBuilder()
                .setListenersInterface(ICreateFolderDialog::class.java)
                .setPositiveButtonTextId(R.string.dialog_create)
                .setNegativeButtonTextId(R.string.dialog_cancel)
                .setDialogTitleResId(R.string.create_folder_dialog_title)
                .setArgs(bundle)
                .show()
    }

    /**
     * This is an information dialog whose only button is the negative one, labelled with the
     * internet dialog's OK text. No listener interface is set.
     */
    fun showInternetDialog() {
        getVWDialogBuilder()
                .setDialogTag("internet_dialog_title")
                .setDialogTitle(resource.getString(R.string.internet_dialog_title))
                .setDialogMessage(resource.getString(R.string.internet_dialog_message))
                .setNegativeButtonTextId(R.string.internet_dialog_ok)
                .show()
    }

    /**
     * The dismiss-selection number goes under "DialogDismissSelection", as in
     * showGenerate3DModelDialog, and button presses go to IDeleteDialog.
     */
    fun showDeleteSelectedDialog(dialogDismissSelectionAction: Int) {
        val bundle = Bundle().apply {
            putInt("DialogDismissSelection", dialogDismissSelectionAction)
        }
        getVWDialogBuilder()
                .setDialogMessage(resource.getString(R.string.filelist_delete_confirm))
                .setDialogTitle(resource.getString(R.string.dialog_delete))
                .setPositiveButtonTextId(R.string.dialog_delete)
                .setNegativeButtonTextId(R.string.dialog_cancel)
                .setArgs(bundle)
                .setListenersInterface(IDeleteDialog::class.java)
                .show()
    }

    /**
     * The dismiss selection is fixed at 1 rather than taken from the caller.
     */
    fun showUnmountConfirmationDialog(folderName: String){
        val bundle = Bundle().apply {
            putInt("DialogDismissSelection", 1)
        }
        // The message template is filled with String.format. For a template "Remove %s?" and
        // folderName "Plans", the message would read "Remove Plans?".
        val message = resource.getString(R.string.remove_from_home_confirmation_message).format(folderName)
        getVWDialogBuilder()
                .setDialogMessage(message)
                .setDialogTitle(resource.getString(R.string.remove_from_home_confirmation_title))
                .setPositiveButtonTextId(R.string.remove)
                .setNegativeButtonTextId(R.string.dialog_cancel)
                .setArgs(bundle)
                .setListenersInterface(IUnmountConfirmationDialog::class.java)
                .show()
    }

    /**
     * A new builder is made for each call, so no settings carry over from one dialog to the next.
     */
    private fun getVWDialogBuilder(): VWDialogBuilder {
        return VWDialogBuilder()
                .setParentIsFragment(true)
                .setFragmentManager(fragmentManager)
    }
}
