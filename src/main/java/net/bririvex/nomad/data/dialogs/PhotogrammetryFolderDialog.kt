/*
 * Folder-name dialog that starts a photogrammetry job. It inflates its own layout and shows how
 * many images are selected. On confirm it joins the current folder and the typed name into a
 * project path and passes it, with the original args, to the interactor. Cancel asks the
 * interactor to reset, and both buttons record a metrics event.
 */
package net.bririvex.nomad.data.dialogs

import android.os.Bundle
import android.content.res.Resources
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import io.reactivex.disposables.Disposable
import net.bririvex.nomad.R
import net.bririvex.nomad.data.metrics.MetricsEventHandler
import net.bririvex.utils.Paths

class PhotogrammetryFolderDialog(
    override val inflater: LayoutInflater,
    override val resources: Resources,
    override val inputMethodManager: InputMethodManager?
): FolderNameValidationDialog {
    companion object {
        const val SELECTED_FILES_COUNT_KEY = "SelectedFilesCount"
    }

    override var dialog: AlertDialog? = null
    override lateinit var editTextDisposable: Disposable

    private var interactor: PhotogrammetryInteractor? = null

    /**
     * When the interactor is null, the button actions only record metrics.
     */
    fun setInteractor(newInteractor: PhotogrammetryInteractor?){
        interactor = newInteractor
    }

    override fun setupViews(currentFolder: String, args: Bundle) {
        super.setupViews(currentFolder, args)
        // getInt gives 0 when the key is absent.
        val selectedFilesCount = args.getInt(SELECTED_FILES_COUNT_KEY)
        val selectedImagesLabel = resources.getString(R.string.photogrammetry_dialog_selected_items, selectedFilesCount)
        dialog?.findViewById<TextView>(R.id.selectedImagesTextView)?.text = selectedImagesLabel
    }

    override fun createFolderDialogView(args: Bundle): View {
        return inflater.inflate(R.layout.dialog_photogrammetry, null)
    }

    override fun positiveButtonAction(folderName: String, currentFolder: String, args: Bundle) {
        MetricsEventHandler.trackUserActionPhotosTo3D("photos_to_3d_start_job")
        val projectFolder = Paths.concatPath(listOf(currentFolder, folderName))
        interactor?.startPhotogrammetryJob(projectFolder, args)
    }

    override fun negativeButtonAction() {
        MetricsEventHandler.trackUserActionPhotosTo3D("photos_to_3d_cancel_job")
        interactor?.resetPhotogrammetry()
    }

    /**
     * super.clear throws if setupViews never assigned the lateinit disposable.
     */
    override fun clear() {
        super.clear()
        interactor = null
    }

    override fun folderExists(parentFolder: String, folderName: CharSequence): Boolean {
        // With this always false, the already-exists check never fires, so names are checked only
        // for emptiness, legal characters and length.
        return false
    }
}
