/*
 * Default behaviour shared by text-input dialogs. Implementers supply editTextDisposable, which
 * clear disposes, and call setupDialog for a transparent window that ignores outside touches. They
 * call requestFocus to show the keyboard and focus the field with id inputField, which their
 * layout is expected to contain.
 */
package net.bririvex.widgets.dialogs

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.WindowManager
import android.widget.Button

import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

import io.reactivex.disposables.Disposable

import net.bririvex.widgets.R

interface ChoosingFragmentDialog {
    val editTextDisposable: Disposable?

    fun clear() = editTextDisposable?.dispose()

    fun setupDialog(dialog: Dialog?) {
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog?.setCanceledOnTouchOutside(false)
    }

    fun requestFocus(dialog: Dialog?) {
        if (dialog != null) {
            dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
            dialog.findViewById<TextInputEditText>(R.id.inputField).requestFocus()
        }
    }

    fun setPositiveButtonEnabled(dialogSaveButton: Button?, enabled: Boolean) {
        dialogSaveButton?.isEnabled = enabled
    }

    /**
     * Strictly greater than 250: 250 characters pass, 251 are too long.
     */
    fun CharSequence.isTooLong() = length > 250

    fun TextInputLayout.setErrorMessage(errorMessage: String) {
        error = errorMessage
    }
}
