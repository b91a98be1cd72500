/*
 * An alert with one button that tells the user a name has illegal characters; OK only dismisses
 * the fragment.
 */
package net.bririvex.folderchooser.ui

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import net.bririvex.folderchooser.R

class InvalidDirectoryDialog : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // requireActivity throws if the fragment is not attached.
        return AlertDialog.Builder(requireActivity())
                .setTitle(R.string.dialog_invalid_name)
                .setMessage(R.string.save_illegal_char_message)
                .setPositiveButton(R.string.ok) { _, _ -> dismiss() }
                .create()
    }
}
