/*
 * Shows a dialog where the user types a file name, validates each edit against the target folder,
 * and passes the accepted name to a save callback. The callbacks and folder come from a ViewState
 * in an activity-scoped NameChoosingDialogViewModel, so the host must set that state before the
 * view is created. Subclasses supply the title, hint, default name and existence check. Text
 * changes drive validateInput, and that subscription is disposed in onDestroyView.
 */
package net.bririvex.widgets.dialogs

import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatDialogFragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.jakewharton.rxbinding2.widget.RxTextView
import io.reactivex.disposables.Disposable
import net.bririvex.genericutils.VALID_FILENAME_PATTERN
import net.bririvex.widgets.R

abstract class FileNameChoosingDialog : AppCompatDialogFragment(),
    Observer<ViewState?>,
    ChoosingFragmentDialog {

    /**
     * Looked up again on each access, and view!! throws if it is read while the fragment has no
     * view.
     */
    private val dialogSaveButton: Button
        get() = view!!.findViewById(R.id.dialogSaveButton)

    private val dialogDontSaveButton: Button
        get() = view!!.findViewById(R.id.dialogDontSaveButton)

    override var editTextDisposable: Disposable? = null
    protected lateinit var viewModel: NameChoosingDialogViewModel

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        setupDialog(dialog)
        return inflater.inflate(R.layout.fragment_name_choosing, container)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val text = view.findViewById<TextInputEditText>(R.id.inputField)
        val titleView = view.findViewById<TextView>(R.id.title)
        val cancelButton = view.findViewById<Button>(R.id.dialogCancelButton)

        text.filters = EmojiFilter().filter
        titleView.text = getString(getTitleResId())

        // Scoped to the activity, so this dialog reads the same state that the host set through
        // setViewState.
        viewModel = ViewModelProviders.of(requireActivity()).get(NameChoosingDialogViewModel::class.java)
        viewModel.viewState.observe(this, this)

        // Listeners are wired only if state exists at this moment, and they keep this snapshot.
        // Later state updates reach only the dismiss button's visibility, through onChanged.
        viewModel.viewState.value?.let { viewState ->
            editTextDisposable = RxTextView.textChanges(text).subscribe { validateInput(it, viewState.currentFolder) }
            cancelButton.setOnClickListener { dismiss() }
            dialogDontSaveButton.setOnClickListener { viewState.onDismissAction() }
            dialogSaveButton.setOnClickListener { onSaveButtonClicked(viewState.onSaveAction) }
        }
        // Set after subscribing, so the default name is validated as soon as it appears. With no
        // state, getDefaultName gets an empty folder.
        text.setText(getDefaultName(viewModel.viewState.value?.currentFolder ?: ""))
        getHintResId()?.let { text.setHint(it) }
    }

    override fun onResume() {
        super.onResume()
        requestFocus(dialog)
    }

    override fun onDestroyView() {
        // Disposed before the view goes away, because validateInput dereferences view!! and would
        // throw on a late emission.
        editTextDisposable?.dispose()
        editTextDisposable = null
        super.onDestroyView()
    }

    override fun onChanged(viewState: ViewState?) {
        // INVISIBLE keeps the button's space in the layout, so the other buttons do not shift.
        viewState?.let { dialogDontSaveButton.visibility = if (it.shouldHaveDismissButton) View.VISIBLE else View.INVISIBLE }
    }


    @StringRes
    abstract fun getTitleResId(): Int

    @StringRes
    abstract fun getHintResId(): Int?

    abstract fun getDefaultName(currentFolder: String): String

    abstract fun fileExists(currentFolder: String, fileName: String): Boolean

    private fun onSaveButtonClicked(onSaveAction: ((String) -> Unit)) {
        val fileNameInput = view!!.findViewById<TextInputEditText>(R.id.inputField)
        onSaveAction(fileNameInput.text.toString())
        clear()
        dismiss()
    }

    private fun validateInput(fileName: CharSequence, currentFolder: String) {
        val inputFieldLayout = view!!.findViewById<TextInputLayout>(R.id.inputFieldLayout)
        val errorMessageRes = getErrorMessage(fileName, currentFolder)
        // Save is enabled only for non-empty text with no error. For example, both "" and a name
        // that already exists leave it disabled.
        val validInput = TextUtils.isEmpty(fileName).not() && TextUtils.isEmpty(errorMessageRes)
        setPositiveButtonEnabled(dialogSaveButton, validInput)
        inputFieldLayout.setErrorMessage(errorMessageRes)
    }

    /**
     * The checks run in order and the first match wins, so a name that both exists and has bad
     * characters reports only the exists error. An empty string means valid.
     */
    private fun getErrorMessage(fileName: CharSequence, currentFolder: String): String = when {
        fileName.isEmpty() -> getString(R.string.field_required_error)
        fileExists(currentFolder, fileName.toString()) -> getString(R.string.file_already_exists_error)
        !isLegalFilename(fileName.toString()) -> getString(R.string.create_folder_unsupported_characters)
        fileName.isTooLong() -> getString(R.string.create_folder_name_too_long)
        else -> ""
    }

    /**
     * matches() requires the whole name to fit the pattern, not just part of it.
     */
    private fun isLegalFilename(fileName: String) =
        VALID_FILENAME_PATTERN.matcher(fileName).matches()
}
