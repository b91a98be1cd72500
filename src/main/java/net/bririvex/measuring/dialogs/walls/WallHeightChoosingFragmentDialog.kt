/*
 * Shows a non-cancelable dialog where the user types a wall height and picks a unit, then reports
 * the height in meters. It reads its state from the activity-scoped view model, and if no state is
 * present when the view is created, no listeners or picker setup happen. Each text change runs
 * validation, which either shows an error and disables Save or clears errors and enables Save.
 * Picking a unit writes it into the view model. Save converts the input to meters, passes it to
 * the stored callback, calls clear and dismisses.
 */
package net.bririvex.measuring.dialogs.walls

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatDialogFragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.jakewharton.rxbinding2.widget.RxTextView
import io.reactivex.disposables.Disposable
import kotlinx.android.synthetic.main.wall_height_choosing.*
import kotlinx.android.synthetic.main.wall_height_choosing.view.*
import net.bririvex.measuring.R
import net.bririvex.measuring.unitsettings.UnitSettings
import net.bririvex.measuring.unitsettings.convertDistanceToMeters
import net.bririvex.measuring.unitsettings.unitSuffix
import net.bririvex.widgets.dialogs.ChoosingFragmentDialog

/**
 * An empty message passed to the error setter to remove any error that is shown.
 */
private const val INITIAL_STRING_VALUE = ""

class WallHeightChoosingFragmentDialog:
    AppCompatDialogFragment(),
    Observer<ViewState>,
    ChoosingFragmentDialog {
    override var editTextDisposable: Disposable? = null
    private lateinit var viewModel: WallHeightChoosingDialogViewModel

    override fun onStart() {
        super.onStart()
        dialog?.let { requestFocus(it) }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        setupDialog(dialog)
        // Back presses and outside taps cannot close the dialog, so within this class only Save
        // dismisses it.
        isCancelable = false
        return inflater.inflate(R.layout.wall_height_choosing, container)
    }
    
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The view model is scoped to the activity, so it is the same instance in which
        // setViewState must already have been called.
        viewModel = ViewModelProviders.of(requireActivity()).get(WallHeightChoosingDialogViewModel::class.java)
        viewModel.viewState.observe(this, this)
        // The UI is wired only from the state present at this moment. A later setViewState only
        // moves the picker, through onChanged.
        viewModel.viewState.value?.let { initialState ->
            // Re-validate the input on every text change
            editTextDisposable = RxTextView.textChanges(view.inputField).subscribe(::validateInput)
            setupUI(initialState)
        }
    }

    override fun onChanged(viewState: ViewState?) {
        viewState?.let {
            // This converts the unit into its picker position, so the unit at index 2 of allUnits
            // selects picker value 2.
            unitPicker.value = UnitSettings.allUnits.indexOf(viewState.defaultUnit)
        }
    }

    private fun setupUI(viewState: ViewState) {
        dialogSaveButton.setOnClickListener {
            onSaveButtonClicked(viewState.onSaveAction)
        }
        setupUnitPicker()
        hideErrors()
        disableSaveButton()
    }

    private fun onSaveButtonClicked(onSaveAction: (Float) -> Unit) {
        // There is no parse guard here. Save is enabled only after validateInput has accepted the
        // text as a positive number.
        onSaveAction(
            convertDistanceToMeters(inputField.text.toString().toFloat(),
                UnitSettings.allUnits[unitPicker.value])
        )
        clear()
        dismiss()
    }

    private fun setupUnitPicker() {
        UnitSettings.allUnits.apply {
            unitPicker.minValue = 0
            unitPicker.maxValue = this.lastIndex
            unitPicker.displayedValues = map { it.unitSuffix() }.toTypedArray()
            // Picker values match allUnits indices because the range runs from 0 to lastIndex.
            unitPicker.setOnValueChangedListener { _, _, newIndex -> viewModel.setUnit(this[newIndex]) }
        }
    }

    private fun validateInput(number: CharSequence) {
        // The branches are checked in order, so isInputNegativeNumber's toFloat runs only after
        // isLegalWallsHeight has confirmed the text parses.
        when {
            number.isEmpty() -> {
                showError(getString(R.string.field_required_error))
                disableSaveButton()
            }
            !number.toString().isLegalWallsHeight() -> {
                showError(getString(R.string.measuring_not_valid_message))
                disableSaveButton()
            }
            number.toString().isInputNegativeNumber() -> {
                showError(getString(R.string.measuring_validation_distance_more_than_zero))
                disableSaveButton()
            }
            number.isTooLong() -> {
                showError(getString(R.string.create_folder_name_too_long))
                disableSaveButton()
            }
            else -> {
                hideErrors()
                enableSaveButton()
            }
        }
    }

    /**
     * This is true for any text toFloatOrNull accepts, such as "2.5" or "1e3", and false for
     * "abc".
     */
    private fun String.isLegalWallsHeight(): Boolean = this.toFloatOrNull()?.let { true } ?: false

    /**
     * Zero counts too, so both "0" and "-3" are rejected.
     */
    private fun String.isInputNegativeNumber(): Boolean = this.toFloat() <= 0f

    private fun disableSaveButton() {
        setPositiveButtonEnabled(dialogSaveButton, false)
    }

    private fun enableSaveButton() {
        setPositiveButtonEnabled(dialogSaveButton, true)
    }

    private fun showError(error: String) {
        inputFieldLayout.setErrorMessage(error)
    }

    private fun hideErrors() {
        inputFieldLayout.setErrorMessage(INITIAL_STRING_VALUE)
    }
}
