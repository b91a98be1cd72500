/*
 * Fills and updates the progress bar and status text of an AlertDialog that is built elsewhere
 * through the dialog interface callbacks. The activity is held only weakly, set by subscribe and
 * dropped by unsubscribe. View inflation and status text both need that activity, so before
 * subscribe, or after the activity is collected, nothing is inflated and the text is not updated.
 * The view references are looked up once, when the show listener fires.
 */
package net.bririvex.nomad.camera

import android.app.Activity
import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import java.lang.ref.WeakReference
import net.bririvex.nomad.R
import net.bririvex.widget.dialog.DialogInterfaces

class PhotogrammetryProgressDialog : DialogInterfaces.IPhotogrammetryProgressDialog {

    private var activityRef: WeakReference<Activity>? = null
    private var progressBar: ProgressBar? = null
    private var currentUploadStatus: TextView? = null
    private var dialog: AlertDialog? = null

    fun subscribe(activity: WeakReference<Activity>) {
        activityRef = activity
    }

    fun unsubscribe() {
        activityRef = null
    }

    override fun createPhotogrammetryProgressDialogView(bundle: Bundle): View? {
        // Returns null when no activity is subscribed or it was collected. Inflating with a null
        // root applies no layout params.
        return activityRef?.get()?.layoutInflater?.inflate(R.layout.photogrammetry_progress_dialog, null)
    }

    override fun negativePhotogrammetryProgressButton(dialog: DialogInterface?, args: Bundle?) {}

    override fun createPhotogrammetryProgressShowListener(dialog: DialogInterface?, args: Bundle?) {
        // Throws if the dialog is null or not an AlertDialog.
        this.dialog = dialog as AlertDialog
        setupViews(args)
    }

    private fun setupViews(args: Bundle?) {
        progressBar = this.dialog?.findViewById(R.id.photogrammetry_progress_bar) as ProgressBar?
        currentUploadStatus = this.dialog?.findViewById(R.id.photogrammetry_status) as TextView?
        setCurrentlyUploadedText(0, args?.getInt("MAX_ITEMS") ?: 0)
    }

    fun updateProgress(currentlyUploaded: Int, total: Int) {
        setCurrentlyUploadedText(currentlyUploaded, total)
        // The division is done in doubles, so for example 3 of 12 gives 0.25 × 100 = 25. A total
        // of 0 does not throw: 0/0 is NaN, which converts to 0, and n/0 is Infinity, which
        // converts to Int.MAX_VALUE.
        setProgressBarPercentage(((currentlyUploaded.toDouble() / total) * 100).toInt())
    }

    private fun setProgressBarPercentage(percentage: Int) {
        progressBar?.progress = percentage
    }

    private fun setCurrentlyUploadedText(currentlyUploaded: Int, total: Int) {
        activityRef?.get()?.resources?.getString(R.string.photogrammetry_upload_dialog_current_progress)
                ?.let {
                    currentUploadStatus?.text = String.format(it, currentlyUploaded, total)
                }
    }
}
