// Stand-in for the kotlin-android-extensions synthetic view accessors of layout wall_height_choosing
// (package kotlinx.android.synthetic.main.wall_height_choosing.view): the layout's views, looked up
// by id under a given view.
package kotlinx.android.synthetic.main.wall_height_choosing.view

import android.view.View
import android.widget.Button
import android.widget.NumberPicker
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import net.bririvex.measuring.R

val View.unitPicker: NumberPicker
    get() = findViewById(R.id.unitPicker)

val View.inputField: TextInputEditText
    get() = findViewById(R.id.inputField)

val View.dialogSaveButton: Button
    get() = findViewById(R.id.dialogSaveButton)

val View.inputFieldLayout: TextInputLayout
    get() = findViewById(R.id.inputFieldLayout)
