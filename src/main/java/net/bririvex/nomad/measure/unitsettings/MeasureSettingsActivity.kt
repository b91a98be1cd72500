/*
 * Screen that lets the user pick the measurement unit from five radio buttons and stores the
 * choice through a presenter. On creation it checks the button for the saved unit, then listens
 * for changes and writes each new selection back. The five index constants tie each Unit value to
 * a child position in the radio group, so the layout's child order must match them.
 */
package net.bririvex.nomad.measure.unitsettings

import android.os.Bundle
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.RadioGroup

import androidx.appcompat.app.AppCompatActivity

import net.bririvex.measuring.unitsettings.Unit
import net.bririvex.nomad.R

/**
 * Child positions in units_radio_group that initRadioGroup and onUnitChecked both translate
 * through; for example, METERS maps to the third child, index 2.
 */
private const val FEET_AND_INCHES_UI_INDEX = 0

private const val INCHES_UI_INDEX = 1

private const val METERS_UI_INDEX = 2

private const val CENTIMETERS_UI_INDEX = 3

private const val MILLIMETERS_UI_INDEX = 4

class MeasureSettingsActivity : AppCompatActivity(), MeasureSettingsContract.View {
    private val presenter: MeasureSettingsContract.Presenter = MeasureSettingsPresenter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_measure_settings)
        setupBackButton()
        setupRadioGroup()
    }

    private fun setupBackButton() {
        findViewById<ImageView>(R.id.back_button).setOnClickListener { onBackPressed() }
    }

    private fun setupRadioGroup() {
        findViewById<RadioGroup>(R.id.units_radio_group).run {
            // Checking the saved unit before the listener is attached keeps this first check from
            // calling changeUnit and rewriting the same value.
            initRadioGroup(this)
            setOnCheckedChangeListener { _, checkedId ->
                onUnitChecked(this, checkedId)
            }
        }
    }

    private fun initRadioGroup(radioGroup: RadioGroup) {
        when (presenter.getCurrentUnit()) {
            Unit.FEET_AND_INCHES -> {
                checkIndex(radioGroup, FEET_AND_INCHES_UI_INDEX)
            }

            Unit.INCHES -> checkIndex(radioGroup, INCHES_UI_INDEX)

            Unit.METERS -> checkIndex(radioGroup, METERS_UI_INDEX)

            Unit.CENTIMETERS -> checkIndex(radioGroup, CENTIMETERS_UI_INDEX)

            Unit.MILLIMETERS -> checkIndex(radioGroup, MILLIMETERS_UI_INDEX)
        }
    }

    private fun checkIndex(radioGroup: RadioGroup, index: Int) {
        (radioGroup.getChildAt(index) as RadioButton).isChecked = true
    }

    /**
     * Looks up the checked button by id and maps its child position back to a Unit; a position
     * matching no constant leaves the stored unit unchanged.
     */
    private fun onUnitChecked(radioGroup: RadioGroup, checkedId: Int) {
        radioGroup.run {
            val checkedRadioButton = findViewById<RadioButton>(checkedId)
            when (indexOfChild(checkedRadioButton)) {
                FEET_AND_INCHES_UI_INDEX -> presenter.changeUnit(Unit.FEET_AND_INCHES)
                INCHES_UI_INDEX -> presenter.changeUnit(Unit.INCHES)
                METERS_UI_INDEX -> presenter.changeUnit(Unit.METERS)
                CENTIMETERS_UI_INDEX -> presenter.changeUnit(Unit.CENTIMETERS)
                MILLIMETERS_UI_INDEX -> presenter.changeUnit(Unit.MILLIMETERS)
            }
        }
    }
}
