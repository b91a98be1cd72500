/*
 * Validates a folder name in an AlertDialog while the user types, and enables the positive button
 * only for an acceptable name. Once the dialog is shown, createFolderDialogShowListener stores it
 * and wires both buttons. setupViews then checks any prefilled text and subscribes to later edits,
 * each of which runs validateInput. validateInput runs the ordered checks in errorMessage, then
 * updates the button state and the error label. A button click runs the implementer's action and
 * then closeDialog; clear disposes the text subscription.
 */
package net.bririvex.nomad.data.dialogs

import android.content.DialogInterface
import android.content.res.Resources
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ScrollView
import androidx.appcompat.app.AlertDialog
import com.google.android.material.textfield.TextInputLayout
import com.jakewharton.rxbinding2.widget.RxTextView
import io.reactivex.disposables.Disposable
import net.bririvex.nomad.R
import net.bririvex.utils.EmojiFilter
import net.bririvex.utils.Paths
import net.bririvex.widget.dialog.DialogInterfaces

interface FolderNameValidationDialog: DialogInterfaces.ICreateFolderDialog {

    var dialog: AlertDialog?
    val inflater: LayoutInflater
    val resources: Resources
    val inputMethodManager: InputMethodManager?
    var editTextDisposable : Disposable

    fun negativeButtonAction()
    fun positiveButtonAction(folderName:String, currentFolder:String, args: Bundle)
    fun folderExists(parentFolder: String, folderName: CharSequence): Boolean

    fun dialogPositiveButton() = dialog?.getButton(AlertDialog.BUTTON_POSITIVE)

    fun dialogNegativeButton() = dialog?.getButton(AlertDialog.BUTTON_NEGATIVE)

    override fun createFolderDialogShowListener(dialogInterface: DialogInterface, args: Bundle){
        dialogInterface as AlertDialog
        dialog = dialogInterface
        // Args must contain CURRENT_FOLDER_KEY, or the !! throws before any listener is set.
        val currentFolder = args.getString(CURRENT_FOLDER_KEY)!!

        dialogPositiveButton()?.setOnClickListener{
            onPositiveButtonClicked(dialogInterface,currentFolder, args)
        }
        dialogNegativeButton()?.setOnClickListener{
            onNegativeButtonClicked(dialogInterface)
        }
        setupViews(currentFolder, args)
    }

    fun setupViews(currentFolder: String, args: Bundle){
        // Without an R.id.input view this returns before subscribing, so editTextDisposable stays
        // unassigned.
        val editText = dialog?.findViewById<EditText>(R.id.input) ?: return
        editText.filters = EmojiFilter().filter
        val inputText : CharSequence = editText.text.toString()
        val currentDialogTag = args.getString(CURRENT_DIALOG_TAG)
        // Empty starting text only disables the button, so the required-field error is not shown
        // before the user types.
        if(!TextUtils.isEmpty(inputText)) {
            validateInput(inputText, currentFolder, currentDialogTag)
        } else {
            setPositiveButtonEnabled(false)
        }

        requestFocusWithKeyboard(editText)
        // skipInitialValue avoids validating the starting text a second time, which would show the
        // required-field error for an empty field at once.
        editTextDisposable = RxTextView.textChanges(editText)
            .skipInitialValue()
            .subscribe({ text ->
                validateInput(text, currentFolder, currentDialogTag)
            },
            {error ->
                onErrorInput(error)
            })
    }

    fun scrollToError(){
        (dialog?.findViewById<TextInputLayout>(R.id.inputLayout)?.parent as? ScrollView)?.fullScroll(View.FOCUS_DOWN)
    }
    fun validateInput(folderName: CharSequence, currentFolder: String, currentDialogTag: String?){
        val message = errorMessage(folderName, resources, currentFolder, currentDialogTag)
        // Both takeIf chains reduce to plain booleans: enabled only when the message is null or
        // empty and the name is not empty. For example, input "" gives the required-field message,
        // so the button is disabled.
        setPositiveButtonEnabled(
            TextUtils.isEmpty(message).takeIf { it } != null
                    && TextUtils.isEmpty(folderName).takeIf { !it } != null
        )
        // A valid name yields "", which clears the error shown on the TextInputLayout.
        setErrorMessage(message)
        dialog?.findViewById<EditText>(R.id.input)?.run {
            requestFocusWithKeyboard(this)
        }
        scrollToError()
    }

    /**
     * The first matching check wins. A 300-character name that already exists gets the exists
     * message, not the too-long one. folderExists is reached only for non-empty names that pass
     * Paths.isLegalFilename. The result "" means valid.
     */
    private fun errorMessage(input: CharSequence, resources: Resources?, currentFolder: String, currentDialogTag: String?): String? =
            when {
                input.isEmpty() -> {
                    resources?.getString(R.string.create_folder_required_field)
                }
                !Paths.isLegalFilename(input.toString()) -> {
                    resources?.getString(R.string.create_folder_unsupported_characters)
                }
                folderExists(currentFolder, input) -> {
                    getStringFolderExists(resources, currentDialogTag)
                }
                folderNameIsTooLong(input) -> {
                    resources?.getString(R.string.create_folder_name_too_long)
                }
                else -> ""
            }

    /**
     * Only CREATE_MEASURE_PROJECT_DIALOG selects the project wording; any other tag, including
     * null, gets the generic folder message.
     */
    fun getStringFolderExists(resources: Resources?, currentDialogTag: String?): String? {
        val resStringId = when(currentDialogTag){
            CREATE_MEASURE_PROJECT_DIALOG -> R.string.measuring_project_already_exists_error
            else -> R.string.create_folder_already_exists
        }
        return resources?.getString(resStringId)

    }
    private fun folderNameIsTooLong(input: CharSequence): Boolean{
        // Counts UTF-16 chars, so 255 passes and 256 fails.
        return input.length > 255
    }

    /**
     * This is a no-op when the dialog is null or has no inputLayout; no caller here uses the
     * return value.
     */
    private fun setErrorMessage(message: String?): TextInputLayout? {
        return dialog?.findViewById<TextInputLayout>(R.id.inputLayout)?.also { inputLayout ->
            inputLayout.error = message
        }
    }

    private fun setPositiveButtonEnabled(enabled: Boolean): Button? {
        return dialogPositiveButton()?.also { positiveButton ->
            positiveButton.isEnabled = enabled
        }
    }

    private fun requestFocusWithKeyboard(view: EditText) {
        view.requestFocus()
        inputMethodManager?.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
    }

    private fun hideKeyboard(){
        val view = dialog?.currentFocus
        inputMethodManager?.hideSoftInputFromWindow(view?.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
    }

    fun closeDialog(dialogInterface: DialogInterface) {
        hideKeyboard()
        // After the dialog is cleared, the null-safe dialog lookups elsewhere do nothing; the text
        // subscription stays active until clear runs.
        dialog = null
        dialogInterface.dismiss()
    }

    fun onPositiveButtonClicked(dialogInterface: DialogInterface, currentFolder: String, args: Bundle){
        val editText = (dialogInterface as AlertDialog).findViewById<EditText>(R.id.input)
        // The action runs before closeDialog, so the dialog reference is still set while it
        // executes.
        positiveButtonAction(editText?.text.toString(), currentFolder, args)
        closeDialog(dialogInterface)
    }

    fun onNegativeButtonClicked(dialogInterface: DialogInterface){
        negativeButtonAction()
        closeDialog(dialogInterface)
    }

    fun clear(){
        // This needs setupViews to have assigned the disposable first.
        editTextDisposable.dispose()
    }

    /**
     * If the text stream fails, the button is disabled and a generic error is shown until the
     * dialog closes.
     */
    fun onErrorInput(error: Throwable){
        error.printStackTrace()
        val message = resources.getString(R.string.error)
        setPositiveButtonEnabled(false)
        setErrorMessage(message)
        dialog?.findViewById<EditText>(R.id.input)?.run {
            requestFocusWithKeyboard(this)
        }
        scrollToError()
    }
}
