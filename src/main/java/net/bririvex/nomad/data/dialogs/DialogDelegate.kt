/*
 * Serves two folder-name dialogs from one place: the "CURRENT_DIALOG" string in the args Bundle
 * picks either the create-folder or the photogrammetry helper. Each helper is built lazily on
 * first use and reused afterwards. A helper receives the subscribed interactor when it is built,
 * so subscribe should come before the first view or listener request. unsubscribe clears and drops
 * both helpers, so the next request builds fresh ones.
 */
package net.bririvex.nomad.data.dialogs

import android.content.DialogInterface
import android.content.res.Resources
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.InputMethodManager

class DialogDelegate(
    private val inputMethodManager: InputMethodManager,
    private val inflater: LayoutInflater,
    private val resources: Resources
) {
    /**
     * Copied into each helper at creation; a later subscribe does not reach helpers already built.
     */
    private var dialogInteractor: FileListDialogInteractor? = null
    private var createFolderDialog: CreateFolderDialog? = null
    private var photogrammetryFolderDialog: PhotogrammetryFolderDialog? = null

    fun subscribe(dialogInteractor: FileListDialogInteractor) {
        this.dialogInteractor = dialogInteractor
    }

    fun unsubscribe() {
        dialogInteractor = null
        createFolderDialog?.clear()
        createFolderDialog = null
        photogrammetryFolderDialog?.clear()
        photogrammetryFolderDialog = null
    }

    fun createFolderDialogView(args: Bundle): View {
        // getString returns null when the key is absent, which falls to the else branch and
        // throws, as does any other tag. For example, CURRENT_DIALOG = "CreateFolderDialog" builds
        // the create-folder helper here and reuses it in the show listener.
        return when(args.getString("CURRENT_DIALOG")) {
            "CreateFolderDialog" ->
                getCreateFolderDialog().createFolderDialogView(args)
            "PhotogrammetryFolderDialog" ->
                getPhotogrammetryFolderDialog().createFolderDialogView(args)
            else -> throw IllegalArgumentException("Tag not expected!")
        }
    }

    fun createFolderDialogShowListener(dialog: DialogInterface, args: Bundle) {
        when(args.getString("CURRENT_DIALOG")) {
            "CreateFolderDialog" ->
                getCreateFolderDialog().createFolderDialogShowListener(dialog, args)
            "PhotogrammetryFolderDialog" ->
                getPhotogrammetryFolderDialog().createFolderDialogShowListener(dialog, args)
            else -> throw IllegalArgumentException("Tag not expected!")
        }
    }

    /**
     * @return @property [createFolderDialog] if set, otherwise sets it up and returns it
     */
    private fun getCreateFolderDialog(): CreateFolderDialog {
        if (createFolderDialog == null) {
            createFolderDialog = CreateFolderDialog(inflater, resources, inputMethodManager).apply {
                 setInteractor(dialogInteractor)
            }
        }
        // Not null here: it was either already set or assigned just above.
        return createFolderDialog!!
    }

    private fun getPhotogrammetryFolderDialog(): PhotogrammetryFolderDialog {
        if (photogrammetryFolderDialog == null) {
            // Sets the interactor through setInteractor, as for CreateFolderDialog.
            photogrammetryFolderDialog = PhotogrammetryFolderDialog(inflater, resources, inputMethodManager).apply {
                setInteractor(dialogInteractor)
            }
        }
        return photogrammetryFolderDialog!!
    }
}
