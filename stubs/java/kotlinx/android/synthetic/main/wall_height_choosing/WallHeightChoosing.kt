// Stand-in for the kotlin-android-extensions synthetic view accessors of layout wall_height_choosing
// (package kotlinx.android.synthetic.main.wall_height_choosing), which that compiler plugin generated:
// the layout's views, looked up by id in a fragment's view.
package kotlinx.android.synthetic.main.wall_height_choosing

import android.widget.Button
import android.widget.NumberPicker
import androidx.fragment.app.Fragment
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import net.bririvex.measuring.R

val Fragment.unitPicker: NumberPicker
    get() = requireView().findViewById(R.id.unitPicker)

val Fragment.inputField: TextInputEditText
    get() = requireView().findViewById(R.id.inputField)

val Fragment.dialogSaveButton: Button
    get() = requireView().findViewById(R.id.dialogSaveButton)

val Fragment.inputFieldLayout: TextInputLayout
    get() = requireView().findViewById(R.id.inputFieldLayout)
