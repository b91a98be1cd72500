/*
 * A folder-name dialog that creates a measure project folder, built on FolderNameValidationDialog,
 * which supplies the name validation and the dialog flow. The inflated layout's hint is set to the
 * project-name string, and setupViews can prefill the name from the bundle. On confirm, the
 * entered name is created as a directory under the current folder and a metric is tracked. The
 * optional interactor is then told the new path before the dialog closes.
 */
package net.bririvex.nomad.measure

import android.content.DialogInterface
import android.content.res.Resources
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import com.google.android.material.textfield.TextInputLayout
import io.reactivex.disposables.Disposable
import java.io.File
import net.bririvex.nomad.R
import net.bririvex.nomad.data.dialogs.CreateProjectInteractor
import net.bririvex.nomad.data.dialogs.FolderNameValidationDialog
import net.bririvex.nomad.data.metrics.MetricsEventHandler

class MeasureCreateProjectDialog(
        override val inflater: LayoutInflater,
        override val resources: Resources,
        override val inputMethodManager: InputMethodManager?
) : FolderNameValidationDialog {

    override lateinit var editTextDisposable: Disposable
    override var dialog: AlertDialog? = null
    /**
     * Optional; when it is null the folder is still created, but nothing is notified.
     */
    var interactor: CreateProjectInteractor? = null

    override fun createFolderDialogView(args: Bundle): View {
        return inflater.inflate(R.layout.create_folder_dialog, null).apply {
            val inputLayout = findViewById<TextInputLayout>(R.id.inputLayout)
            inputLayout.hint =  context.getString(R.string.project_name)
        }
    }

    override fun setupViews(currentFolder: String, args: Bundle) {
        // The prefill key is removed after use, so a later setupViews call with the same bundle
        // does not overwrite what the user has typed.
        args.getString("projectName")?.let {
            args.remove("projectName")
            val editText = dialog?.findViewById<EditText>(R.id.input)
            editText?.setText(it)
        }
        // Tags the bundle before delegating to the inherited setupViews.
        args.putString("CURRENT_DIALOG", "CreateMeasureProjectDialog")
        super.setupViews(currentFolder, args)
    }

    override fun positiveButtonAction(folderName: String, currentFolder: String, args: Bundle) {
        // mkdirs also creates missing parents; its false result on failure is ignored here.
        File(currentFolder, folderName).mkdirs()

        MetricsEventHandler.trackUserActionMeasure("measure_project_created")
    }

    override fun folderExists(parentFolder: String, folderName: CharSequence): Boolean {
        // Any existing file or directory with that name counts.
        return File(parentFolder, folderName.toString()).exists()
    }

    public override fun onPositiveButtonClicked(dialog: DialogInterface, currentFolder: String, args: Bundle) {
        val editText = (dialog as AlertDialog).findViewById<EditText>(R.id.input)
        val textEnteredInDialog = editText?.text.toString()
        positiveButtonAction( textEnteredInDialog, currentFolder, args)
        // The path is joined with a slash, e.g. /projects and Site A give /projects/Site A.
        interactor?.onNewProjectCreated(currentFolder + "/" + textEnteredInDialog)
        closeDialog(dialog)
    }

    public override fun onNegativeButtonClicked(dialog: DialogInterface) {
        negativeButtonAction()
        closeDialog(dialog)
    }

    /**
     * Cancel does nothing beyond closing the dialog.
     */
    public override fun negativeButtonAction() {
    }
}
