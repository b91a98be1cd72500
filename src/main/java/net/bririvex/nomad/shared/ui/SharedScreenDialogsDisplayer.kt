/*
 * Shows the confirmation and warning dialogs of the shared screen, each through a VWDialogBuilder
 * set to a fragment parent and the caller's FragmentManager. Each function sets a title, message
 * or button texts and, for most dialogs, a listener interface class. Where a Bundle is passed, it
 * goes to the dialog through setArgs and travels with it to the listener. The expression-bodied
 * functions return whatever show() returns.
 */
package net.bririvex.nomad.shared.ui

import android.annotation.SuppressLint
import android.content.res.Resources
import android.os.Bundle

import androidx.fragment.app.FragmentManager

import net.bririvex.nomad.R
import net.bririvex.vwdialogmanager.VWDialogBuilder
import net.bririvex.widget.dialog.DialogInterfaces

/**
 * Asks the user yes or no about generating a 3D model. The interface IGenerate3dDialog handles the
 * answer.
 */
@SuppressLint("StringFormatInvalid")
fun showGenerate3dModelDialog(fragmentManager: FragmentManager, resources: Resources, args: Bundle) =
    getVWDialogBuilder(fragmentManager)
        .setListenersInterface(DialogInterfaces.IGenerate3dDialog::class.java)
        .setDialogTitle(resources.getString(R.string.filelist_generate_3d_title))
        .setListenersInterface(DialogInterfaces.IGenerate3dDialog::class.java)
        .setDialogMessage(resources.getString(R.string.filelist_generate_3d_message))
        .setPositiveButtonTextId(R.string.dialog_yes)
        .setNegativeButtonTextId(R.string.dialog_no)
        .setArgs(args)
        .show()

/**
 * Asks the user yes or no about processing a PDF. The caller's args go with the dialog.
 */
@SuppressLint("StringFormatInvalid")
fun showGeneratePdfDialog(fragmentManager: FragmentManager, resources: Resources, args: Bundle) =
    getVWDialogBuilder(fragmentManager).setListenersInterface(DialogInterfaces.IProcessPdfDialog::class.java)
        .setDialogTitle(resources.getString(R.string.filelist_process_pdf_title))
        .setDialogMessage(resources.getString(R.string.filelist_process_pdf_message))
        .setPositiveButtonTextId(R.string.dialog_yes)
        .setNegativeButtonTextId(R.string.dialog_no)
        .setArgs(args).show()

/**
 * Confirms a delete, with Delete and Cancel buttons. IDeleteDialog receives the choice along with
 * args.
 */
@SuppressLint("StringFormatInvalid")
fun showDeleteFileDialog(fragmentManager: FragmentManager, resources: Resources, args: Bundle) =
    getVWDialogBuilder(fragmentManager)
        .setDialogMessage(resources.getString(R.string.filelist_delete_confirm))
        .setDialogTitle(resources.getString(R.string.dialog_delete))
        .setPositiveButtonTextId(R.string.dialog_delete)
        .setNegativeButtonTextId(R.string.dialog_cancel)
        .setListenersInterface(DialogInterfaces.IDeleteDialog::class.java)
        .setArgs(args)
        .show()

/**
 * A warning with only a close button and no listener interface. It is the only dialog here given a
 * tag.
 */
fun showInvalidPhotogrammetryJobDialog(fragmentManager: FragmentManager, resources: Resources) =
    getVWDialogBuilder(fragmentManager)
        .setDialogTag("not_valid_images_count")
        .setDialogTitle(resources.getString(R.string.warning))
        .setDialogMessage(resources.getString(R.string.photogrammetry_not_valid_image_count))
        .setNegativeButtonTextId(R.string.dialog_close)
        .show()

/**
 * Uses the title by resource id, shows no message, and registers ICreateFolderDialog as the
 * listener interface.
 */
fun showPhotogrammetryDialog(fragmentManager: FragmentManager, args: Bundle) =
    getVWDialogBuilder(fragmentManager)
        .setListenersInterface(DialogInterfaces.ICreateFolderDialog::class.java)
        .setPositiveButtonTextId(R.string.photogrammetry_dialog_positive_button)
        .setNegativeButtonTextId(R.string.dialog_cancel)
        .setDialogTitleResId(R.string.photogrammetry_dialog_title)
        .setArgs(args)
        .show()

/**
 * Its positive button is labelled more info. No args are passed.
 */
fun showVssNotEnabledDialog(fragmentManager: FragmentManager, resources: Resources) =
    getVWDialogBuilder(fragmentManager).setListenersInterface(DialogInterfaces.IVssNotEnabledDialog::class.java)
        .setDialogTitle(resources.getString(R.string.filelist_vss_not_enabled_dialog_title))
        .setDialogMessage(resources.getString(R.string.filelist_vss_not_enabled_dialog_message))
        .setPositiveButtonTextId(R.string.dialog_more_info)
        .setNegativeButtonTextId(R.string.dialog_cancel)
        .show()

/**
 * Builds its own Bundle, so that the listener can read the model path under the key
 * "localFilePath".
 */
fun show3DFileNotGeneratedDialog(
    modelPath: String,
    fragmentManager: FragmentManager,
    resources: Resources
) {
    val bundle = Bundle()
    bundle.putString("localFilePath", modelPath)

    // The message joins two strings with a single space.
    getVWDialogBuilder(fragmentManager).setListenersInterface(DialogInterfaces.I3DFileNotGeneratedDlg::class.java)
        .setDialogTitle(resources.getString(R.string.filelist_no_3d_project))
        .setDialogMessage(
            "${resources.getString(R.string.filelist_files_not_processed_message)} ${resources.getString(
                R.string.filelist_would_you_like_to_process_files
            )}"
        )
        .setPositiveButtonTextId(R.string.dialog_yes)
        .setNegativeButtonTextId(R.string.dialog_no)
        .setArgs(bundle)
        .show()
}

/**
 * Every dialog in this file starts from this builder, so each one is attached to the given
 * FragmentManager as a fragment-owned dialog.
 */
private fun getVWDialogBuilder(fragmentManager: FragmentManager): VWDialogBuilder {
    return VWDialogBuilder()
        .setParentIsFragment(true)
        .setFragmentManager(fragmentManager)
}
