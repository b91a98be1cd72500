/*
 * Shows long toasts near the bottom of the screen through one process-wide object: each new
 * message cancels the toast still held, so at most one from here is visible. Deletion calls keep
 * running file and folder counts that swap in a numbered message, and clear() cancels the toast
 * and resets both counts. Toasts use the application context, so callers pass only Resources or
 * text.
 */
package net.bririvex.utils

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.Resources
import android.view.Gravity
import android.widget.Toast
import androidx.annotation.StringRes
import net.bririvex.nomad.R
import net.bririvex.nomad.app.BririvexApp

/**
 * Vertical offset in pixels above the bottom edge, applied with bottom gravity in showToast.
 */
private const val TOAST_Y_OFFSET = 200

@SuppressLint("ShowToast")
object ToastCreator {

    private var toast: Toast? = null
    private var filesSubmittedForDeleteCount = 0
    private var foldersSubmittedForDeleteCount = 0

    fun clear() {
        toast?.cancel()
        toast = null
        filesSubmittedForDeleteCount = 0
        foldersSubmittedForDeleteCount = 0
    }

    /**
     * Counts only grow until clear(): three file calls show the single-file text, then the
     * numbered text with 2, then with 3.
     */
    fun updateDeletedFilesCount(resources: Resources, isDirectory: Boolean) {
        val message = if (isDirectory) {
            foldersSubmittedForDeleteCount++
            if (foldersSubmittedForDeleteCount == 1) {
                resources.getString(R.string.filelist_delete_folder_toast)
            } else {
                resources.getString(R.string.filelist_delete_folder_toast_many, foldersSubmittedForDeleteCount)
            }
        } else {
            filesSubmittedForDeleteCount++
            if (filesSubmittedForDeleteCount == 1) {
                resources.getString(R.string.filelist_delete_toast)
            } else {
                resources.getString(R.string.filelist_delete_toast_many, filesSubmittedForDeleteCount)
            }
        }
        showToast(message)
    }

    fun showJobsSubmittedToast(resources: Resources, size: Int) {
        // Any size other than 1, including 0, takes the numbered text.
        val message = if (size == 1) {
            resources.getString(R.string.filelist_job_submitted_toast)
        } else {
            resources.getString(R.string.filelist_job_submitted_toast_many, size)
        }
        showToast(message)
    }

    fun showToast(resources: Resources, @StringRes stringId: Int) {
        val message = resources.getString(stringId)
        showToast(message)
    }

    fun showToast(text: String) {
        toast?.cancel()
        toast = Toast.makeText(appContext(), text, Toast.LENGTH_LONG).also {
            it.setGravity(Gravity.BOTTOM, 0, TOAST_Y_OFFSET)
            it.show()
        }
    }

    private fun appContext(): Context = BririvexApp.getAppContext()
}
