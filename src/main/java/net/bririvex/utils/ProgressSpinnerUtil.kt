
package net.bririvex.utils

import android.content.res.Resources
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import net.bririvex.vwdialogmanager.DialogUtils
import net.bririvex.widget.dialog.DialogInterfaces

object ProgressSpinnerUtil {

/**
 * Hide ongoing progress spinner.
 *
 * @param fragmentManager
 */
@JvmStatic
fun hideProgressSpinner(fragmentManager: FragmentManager) {
    // Uses the same "PROGRESS" tag that showProgressSpinner passes. The safe cast makes this a
    // no-op when no fragment, or a non-dialog fragment, holds that tag.
    val previousProgressDialog = fragmentManager.findFragmentByTag("PROGRESS") as? DialogFragment
    // Unlike dismiss, this does not throw when called after the host has saved its state.
    previousProgressDialog?.dismissAllowingStateLoss()
}

/**
 * Shows the progress spinner for a ProgressDialog with button / spinner style.
 *
 * @param fragmentManager
 * @param resources
 */
@JvmStatic
fun showProgressSpinner(fragmentManager: FragmentManager, resources: Resources) {
    if (isProgressSpinnerShown(fragmentManager)) {
        // Stop trying to show a spinner while one is already shown.
        return
    }

    DialogUtils.showProgressSpinnerDialog(fragmentManager,
            true,
            resources,
            "PROGRESS",
            DialogInterfaces.ISpinnerProgressDialog::class.java)
}

private fun isProgressSpinnerShown(fragmentManager: FragmentManager): Boolean {
    // Any fragment under the tag counts as shown, whatever its type.
    return fragmentManager.findFragmentByTag("PROGRESS") != null
}
}
