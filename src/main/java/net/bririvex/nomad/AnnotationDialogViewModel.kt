/*
 * Holds the annotation dialog's editing state in an AndroidViewModel, so colors, text size, edit
 * flags and color picker state outlive configuration changes of the screen that owns it.
 */
package net.bririvex.nomad

import android.app.Application
import android.graphics.drawable.GradientDrawable
import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel

class AnnotationDialogViewModel(application: Application) : AndroidViewModel(application) {
    //Color scheme for the current color
    var fgColor = ContextCompat.getColor(application.applicationContext, R.color.default_fg_color)
    /**
     * Like fgColor, these start as resource colors resolved once at construction and are plain
     * mutable ints afterwards.
     */
    var bgColor = ContextCompat.getColor(application.applicationContext, R.color.VWWhite)
    var newColor = ContextCompat.getColor(application.applicationContext, R.color.VWWhite)

    var strokeColor = ContextCompat.getColor(application.applicationContext, R.color.lighter_grey)
    var darkColorFilter = ContextCompat.getColor(application.applicationContext, R.color.VWGrey)

    var textSize: Int = 15
    var backgroundBG: GradientDrawable? = null
    var backgroundFG: GradientDrawable? = null
    var oldText: String? = null
    var isEditing: Boolean = false
    var currentColorHsvVal: Float = 0f
    var currentColorHsvSat: Float = 0f
    /**
     * Stays null until a picker state is recorded.
     */
    var colorPickerDialogState: ColorPickerDialogState? = null
}
