/*
 * Create-folder variant of FolderNameValidationDialog: it inflates its own layout and passes the
 * confirmed name, and the existence checks, to an optional CreateFolderInteractor. DialogDelegate
 * builds it and sets the interactor. While none is set, confirming does nothing and folderExists
 * answers false.
 */
package net.bririvex.nomad.data.dialogs

import android.content.res.Resources
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.appcompat.app.AlertDialog
import io.reactivex.disposables.Disposable
import net.bririvex.nomad.R

class CreateFolderDialog(
    override val inflater: LayoutInflater,
    override val resources: Resources,
    override val inputMethodManager: InputMethodManager?
) : FolderNameValidationDialog {

    /**
     * lateinit: reading it before it is assigned throws UninitializedPropertyAccessException.
     */
    override lateinit var editTextDisposable: Disposable
    override var dialog: AlertDialog? = null
    private var interactor: CreateFolderInteractor? = null

    fun setInteractor(newInteractor: CreateFolderInteractor?) {
        interactor = newInteractor
    }

    override fun createFolderDialogView(args: Bundle) : View {
        // Inflated without a parent, so the layout root's layout parameters are not applied here.
        return inflater.inflate(R.layout.create_folder_dialog, null)
    }

    override fun positiveButtonAction(folderName: String, currentFolder: String, args: Bundle) {
        interactor?.onPositiveCreateFolderDialogClicked(folderName, currentFolder, args)
    }

    override fun negativeButtonAction() {
        // Nothing
    }

    override fun folderExists(parentFolder: String, folderName: CharSequence): Boolean {
        // With no interactor the answer is false, reporting the folder as absent.
        return interactor?.folderExists(parentFolder, folderName) ?: false
    }

    /**
     * Runs the parent cleanup first, then drops the interactor so later callbacks reach nothing.
     */
    override fun clear() {
        super.clear()
        interactor = null
    }
}
