/*
 * Edits a colour through three seek bars, hue in whole degrees and saturation and value in STEPS
 * steps, which feed a shared hsv array from which color is computed. The bars start from newColor.
 * Every bar move rebuilds all three hsv entries from the bar positions, repaints the new swatch
 * and writes the colour, saturation and value into the view model. OK reports the current color to
 * the listener; the negative button and a cancel both report onCancel.
 */
package net.bririvex.widget.colorpicker

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.view.View
import android.widget.LinearLayout
import android.widget.SeekBar
import net.bririvex.nomad.AnnotationDialogViewModel
import net.bririvex.nomad.R

/**
 * Picks a colour by hue, saturation and value, showing the old colour beside the new one. The
 * colour being picked is kept in the view model (newColor and its saturation and value), so an
 * open picker survives a configuration change; OK hands the new colour to the listener.
 */
class ColorPickerDialog(
    context: Context,
    private val oldColor: Int,
    newColor: Int,
    private val listener: OnColorPickerListener,
    private val viewModel: AnnotationDialogViewModel
) : AlertDialog(context) {

    interface OnColorPickerListener {
        fun onOk(dialog: ColorPickerDialog, color: Int)

        fun onCancel(dialog: ColorPickerDialog)
    }

    /**
     * Hue, saturation and value as Color uses them, and the only source of color, so the swatch,
     * the view model and OK all read the same value.
     */
    private val hsv = FloatArray(3)
    private val newSwatch = View(context)
    val hueBar = SeekBar(context)
    val saturationBar = SeekBar(context)
    val valueBar = SeekBar(context)

    val color: Int
        get() = Color.HSVToColor(hsv)

    init {
        Color.colorToHSV(newColor, hsv)
        viewModel.newColor = newColor

        val swatches = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            // Both swatches have width 0 and weight 1, so they split the row evenly; the old
            // swatch is never repainted.
            addView(View(context).apply { setBackgroundColor(oldColor) }, LinearLayout.LayoutParams(0, SWATCH_HEIGHT, 1f))
            addView(newSwatch, LinearLayout.LayoutParams(0, SWATCH_HEIGHT, 1f))
        }
        hueBar.max = 360
        saturationBar.max = STEPS
        valueBar.max = STEPS
        // Progress is set before the listener is attached below, so these calls fire no callback;
        // otherwise setting the hue first would rebuild hsv while the other two bars still read 0.
        // Values are truncated: saturation 0.456 gives progress 45.
        hueBar.progress = hsv[0].toInt()
        saturationBar.progress = (hsv[1] * STEPS).toInt()
        valueBar.progress = (hsv[2] * STEPS).toInt()
        val changes = object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // All three entries are read from the bars, not just from the moved one, so the
                // first move also rounds the other two; value progress 73, for example, gives
                // 0.73.
                hsv[0] = hueBar.progress.toFloat()
                hsv[1] = saturationBar.progress / STEPS.toFloat()
                hsv[2] = valueBar.progress / STEPS.toFloat()
                showNewColor()
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {}

            override fun onStopTrackingTouch(seekBar: SeekBar) {}
        }
        listOf(hueBar, saturationBar, valueBar).forEach { it.setOnSeekBarChangeListener(changes) }

        setView(LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(PADDING, PADDING, PADDING, PADDING)
            addView(swatches)
            addView(hueBar)
            addView(saturationBar)
            addView(valueBar)
        })
        setButton(DialogInterface.BUTTON_POSITIVE, context.getString(R.string.ok)) { _, _ ->
            listener.onOk(this, color)
        }
        setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(R.string.dialog_cancel)) { _, _ ->
            listener.onCancel(this)
        }
        // Cancelling the dialog without the negative button, such as with Back, reaches the
        // listener here.
        setOnCancelListener { listener.onCancel(this) }
        // Paints the new swatch and stores the starting colour in the view model before any bar
        // moves.
        showNewColor()
    }

    private fun showNewColor() {
        newSwatch.setBackgroundColor(color)
        viewModel.newColor = color
        viewModel.currentColorHsvSat = hsv[1]
        viewModel.currentColorHsvVal = hsv[2]
    }

    private companion object {
        const val STEPS = 100
        const val SWATCH_HEIGHT = 96
        const val PADDING = 32
    }
}
