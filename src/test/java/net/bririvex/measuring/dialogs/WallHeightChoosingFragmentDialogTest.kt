/*
 * Drives the wall height dialog inside a bare AppCompatActivity under Robolectric. The dialog's
 * view model is primed with a save callback, a starting height of 0 and metres before the dialog
 * is shown. The test then feeds text to the input and reads back the layout's error and the save
 * button's state. Finally it switches the unit picker to centimetres, saves 250 and expects the
 * callback to get metres and the dialog to be gone.
 */
package net.bririvex.measuring.dialogs

import android.os.Looper
import android.widget.Button
import android.widget.NumberPicker
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProviders
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import net.bririvex.measuring.R
import net.bririvex.measuring.dialogs.walls.WallHeightChoosingDialogViewModel
import net.bririvex.measuring.dialogs.walls.WallHeightChoosingFragmentDialog
import net.bririvex.measuring.unitsettings.Unit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The wall height dialog of room measuring: it refuses what is not a positive number and hands
 * the height on in metres, whatever unit it was typed in.
 */
@RunWith(RobolectricTestRunner::class)
class WallHeightChoosingFragmentDialogTest {

    @Test
    fun refusesNonPositiveHeightsAndSavesInMetres() {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).also {
            // TextInputLayout needs a Material Components theme, so the theme is set on the built
            // activity before setup() inflates anything.
            it.get().setTheme(com.google.android.material.R.style.Theme_MaterialComponents_Light_NoActionBar)
        }.setup().get()
        var savedHeight: Float? = null
        // ViewModelProviders.of(activity) scopes the instance to the activity, and the test relies
        // on the dialog reading this same instance; so the callback, start value and unit must be
        // set before show().
        ViewModelProviders.of(activity).get(WallHeightChoosingDialogViewModel::class.java)
            .setViewState({ savedHeight = it }, 0f, Unit.METERS)
        val dialog = WallHeightChoosingFragmentDialog()
        dialog.show(activity.supportFragmentManager, "wallHeight")
        // show() only queues a fragment transaction; idling the main looper commits it so
        // requireView() has a view.
        shadowOf(Looper.getMainLooper()).idle()

        val view = dialog.requireView()
        val input = view.findViewById<TextInputEditText>(R.id.inputField)
        val layout = view.findViewById<TextInputLayout>(R.id.inputFieldLayout)
        val save = view.findViewById<Button>(R.id.dialogSaveButton)
        val picker = view.findViewById<NumberPicker>(R.id.unitPicker)
        // The picker's value is an index into displayedValues, so this checks that the unit from
        // the view-model state (metres) is selected.
        assertEquals("m", picker.displayedValues[picker.value])

        // Each setText is validated at once: no looper idling is needed before reading the error
        // and the button state.
        input.setText("-2")
        assertEquals("The distance must be more than zero", layout.error)
        assertFalse(save.isEnabled)
        input.setText("abc")
        assertEquals("Enter a valid number", layout.error)
        assertFalse(save.isEnabled)

        // The unit is changed before typing, so 250 is read as centimetres.
        picker.value = picker.displayedValues.indexOf("cm")
        input.setText("250")
        assertTrue(save.isEnabled)
        assertTrue(layout.error.isNullOrEmpty())
        save.performClick()
        // Idling lets the dismissal that follows the save click finish before the fragment manager
        // is checked.
        shadowOf(Looper.getMainLooper()).idle()
        // 250 cm / 100 = 2.5 m; the tolerance absorbs float rounding.
        assertEquals(2.5f, savedHeight!!, 0.0001f)
        // A null lookup by the show() tag means the dialog was dismissed after saving.
        assertNull(activity.supportFragmentManager.findFragmentByTag("wallHeight"))
    }
}
