/*
 * Edits a text annotation's text, size, text color and background color, then hands the values
 * back to the caller as extras on the result intent. Working values live in
 * AnnotationDialogViewModel, so they survive the activity being recreated. onCreate copies the
 * launch extras into the model and views, and onStart re-applies the colors and reopens a color
 * picker if the model marks one as open. The two color buttons open a ColorPickerDialog, and its
 * listener writes the chosen color back to the model and views and marks the picker SUBMITTED.
 * Done, Cancel and Back each fill an intent with the current values and finish with a result code.
 */
package net.bririvex.nomad

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.util.TypedValue
import android.view.View
import android.view.View.OnFocusChangeListener
import android.view.Window
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ScrollView
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProviders
import java.io.Serializable
import net.bririvex.nomad.data.metrics.MetricsEventHandler
import net.bririvex.widget.colorpicker.ColorPickerDialog

class AnnotationEditActivity : AppCompatActivity() {

    internal var editText: EditText? = null
    private var textViewSize: TextView? = null
    private var buttonFG: ImageView? = null
    private var buttonBG: ImageView? = null
    private var pickerDialog: ColorPickerDialog? = null
    /**
     * Obtained lazily through ViewModelProviders, so the same instance comes back after
     * recreation. It is also passed to every ColorPickerDialog, which shares its state.
     */
    internal val annotationDialogViewModel by lazy {
        ViewModelProviders.of(this).get(AnnotationDialogViewModel::class.java)
    }

    private val onColorPickerFGListener: ColorPickerDialog.OnColorPickerListener by lazy {
        object : ColorPickerDialog.OnColorPickerListener {
            override fun onOk(dialog: ColorPickerDialog, color: Int) {
                // The comparison must run before fgColor is overwritten below; otherwise the
                // metric would always report "not changed".
                if (color != annotationDialogViewModel.fgColor)
                    trackMetric("color_picker_done_clicked_text_color_changed")
                else
                    trackMetric("color_picker_done_clicked_text_color_not_changed")
                setViewsVisibility(View.VISIBLE)
                annotationDialogViewModel.fgColor = color
                // Resets newColor, which restoreState passes as the picker's second color when it
                // reopens a dialog.
                annotationDialogViewModel.newColor = ContextCompat.getColor(application.applicationContext, R.color.VWWhite)
                editText?.setTextColor(annotationDialogViewModel.fgColor)
                setFGColorFilter()
                setBackgroundFG()
                annotationDialogViewModel.fgColor = annotationDialogViewModel.fgColor

                // SUBMITTED stops restoreState from reopening the picker on the next onStart.
                annotationDialogViewModel.colorPickerDialogState = ColorPickerDialogState.SUBMITTED
            }

            /**
             * Cancel leaves both colors and newColor untouched; it only shows the views again and
             * clears the open-picker state.
             */
            override fun onCancel(dialog: ColorPickerDialog) {
                trackMetric("color_picker_cancel_clicked")
                setViewsVisibility(View.VISIBLE)
                annotationDialogViewModel.colorPickerDialogState = ColorPickerDialogState.SUBMITTED
            }
        }
    }

    /**
     * Mirrors the foreground listener, but updates bgColor, the EditText background and the
     * background swatch.
     */
    private val onColorPickerBGListener: ColorPickerDialog.OnColorPickerListener by lazy {
        object : ColorPickerDialog.OnColorPickerListener {
            override fun onOk(dialog: ColorPickerDialog, color: Int) {
                if (color != annotationDialogViewModel.bgColor)
                    trackMetric("color_picker_done_clicked_bg_color_changed")
                else
                    trackMetric("color_picker_done_clicked_bg_color_not_changed")
                setViewsVisibility(View.VISIBLE)
                annotationDialogViewModel.bgColor = color
                annotationDialogViewModel.newColor = ContextCompat.getColor(application.applicationContext, R.color.VWWhite)
                editText?.setBackgroundColor(annotationDialogViewModel.bgColor)
                setBGColorFilter()
                setBackgroundBG()
                annotationDialogViewModel.bgColor = annotationDialogViewModel.bgColor
                annotationDialogViewModel.colorPickerDialogState = ColorPickerDialogState.SUBMITTED
            }

            override fun onCancel(dialog: ColorPickerDialog) {
                trackMetric("color_picker_cancel_clicked")
                setViewsVisibility(View.VISIBLE)
                annotationDialogViewModel.colorPickerDialogState = ColorPickerDialogState.SUBMITTED
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // requestWindowFeature has to come before setContentView, because Android rejects window
        // features requested after content is set.
        setFinishOnTouchOutside(false)
        requestWindowFeature(Window.FEATURE_NO_TITLE)

        setContentView(R.layout.edit_annotation)
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        textViewSize = findViewById<TextView>(R.id.tViewSize)

        // isEditing later picks the cancel result code: RESULT_CANCEL when editing,
        // RESULT_CANCELED_DELETE otherwise.
        annotationDialogViewModel.isEditing = intent.getBooleanExtra(EDITING, false)

        // setupEditText must run before setupSeekBar, because the seek bar position is derived
        // from the textSize that setupEditText stores.
        setupEditText()
        setupSeekBar()
        setupActionButtons()
        setupColorButtons()
    }

    override fun onPause() {
        super.onPause()

        // Installs the same focus listener as setupEditText, so regaining focus after a pause
        // shows the keyboard again.
        editText?.onFocusChangeListener = OnFocusChangeListener { _, b -> if (b) showKeyboard(true) }
    }

    override fun onStart() {
        super.onStart()
        // Runs on every start, including after recreation, so the views and any open picker match
        // the model.
        restoreState()
    }

    override fun onDestroy() {
        // Dismissing the picker here keeps the dialog from outliving the activity window.
        pickerDialog?.dismiss()
        super.onDestroy()
    }

    /**
     * Used only by restoreState. Unlike the button handlers, it passes the model's newColor as the
     * dialog's second color.
     */
    private fun showColorPickerDialog(oldColor: Int, colorListener: ColorPickerDialog.OnColorPickerListener) {
        setViewsVisibility(View.INVISIBLE)
        pickerDialog = ColorPickerDialog(this,
                          oldColor,
                          annotationDialogViewModel.newColor,
                          colorListener,
                          annotationDialogViewModel)
        pickerDialog?.show()
    }

    private fun restoreState() {
        setFGColorFilter()
        setBGColorFilter()
        setBackgroundFG()
        setBackgroundBG()

        editText?.setTextColor(annotationDialogViewModel.fgColor)
        editText?.setBackgroundColor(annotationDialogViewModel.bgColor)

        // The isShowing check avoids stacking a second dialog. OPENED_FG or OPENED_BG means a
        // picker was open when the activity stopped or was recreated.
        if (pickerDialog?.isShowing != true) when (annotationDialogViewModel.colorPickerDialogState) {
            ColorPickerDialogState.OPENED_FG ->
                showColorPickerDialog(annotationDialogViewModel.fgColor, onColorPickerFGListener)
            ColorPickerDialogState.OPENED_BG ->
                showColorPickerDialog(annotationDialogViewModel.bgColor, onColorPickerBGListener)
            else -> {
            }
        }
    }

    private fun setupSeekBar() {
        val seekBar = findViewById<SeekBar>(R.id.seekbar)
        // Progress is stored as size minus 10, and TextSizeSeekBarListener adds the 10 back, e.g.
        // size 14 gives progress 4.
        seekBar.progress = annotationDialogViewModel.textSize - 10
        seekBar.setOnSeekBarChangeListener(TextSizeSeekBarListener())
    }

    /**
     * The default result is set up front, so it uses the text and values present at creation.
     */
    private fun setupActionButtons() {
        val done = findViewById<Button>(R.id.done)
        val cancel = findViewById<Button>(R.id.cancel)
        val returnIntent = Intent()
        fillUpIntent(returnIntent)
        done.setOnClickListener { onSaveButtonClicked() }
        cancel.setOnClickListener { onCancelButtonClicked() }
        if (annotationDialogViewModel.isEditing)
            setResult(RESULT_CANCEL, returnIntent)
        else
            setResult(RESULT_CANCELED_DELETE, returnIntent)
    }

    private fun onSaveButtonClicked() {
        val returnIntent = Intent()
        fillUpIntent(returnIntent)
        /* Track "Text Annotation changed" metric when save button is clicked upon changing text */
        val oldText = annotationDialogViewModel.oldText
        // oldText was recorded after the leading space was added, so both sides carry it and only
        // real edits count as changes.
        if (oldText != editText?.text.toString())
           trackMetric("text_annotation_changed")
        setResult(RESULT_SAVE, returnIntent)
        setViewsVisibility(View.INVISIBLE)
        finish()
    }

    /**
     * Current values are returned even on cancel; only the result code differs with isEditing.
     */
    private fun onCancelButtonClicked() {
        val returnIntent = Intent()
        fillUpIntent(returnIntent)
        if (annotationDialogViewModel.isEditing)
            setResult(RESULT_CANCEL, returnIntent)
        else
            setResult(RESULT_CANCELED_DELETE, returnIntent)
        setViewsVisibility(View.INVISIBLE)
        finish()
    }

    private fun fillUpIntent(intent: Intent) {
        intent.putExtra(TEXT, editText?.text.toString())
        intent.putExtra(SIZE, annotationDialogViewModel.textSize)
        intent.putExtra(FGCOLOR, annotationDialogViewModel.fgColor)
        intent.putExtra(BGCOLOR, annotationDialogViewModel.bgColor)
        intent.putExtra(EDITING, annotationDialogViewModel.isEditing)
        val bundle = this.intent.extras
        // INDEX is copied from the launch intent. Bundle.getInt yields 0 when the key is absent,
        // and the safe call yields null when there are no extras at all.
        intent.putExtra(INDEX, bundle?.getInt(INDEX) as Serializable?)
    }

    private fun setupEditText() {
        editText = findViewById<EditText>(R.id.editText)
        // The incoming text is shown with a single space in front of it.
        editText?.setText(" " + intent.getStringExtra(TEXT))
        editText?.setTextColor(annotationDialogViewModel.fgColor)
        editText?.setBackgroundColor(annotationDialogViewModel.bgColor)

        /* Keep textView's original text on edit dialog open to track a specific metric */
        annotationDialogViewModel.oldText = editText?.text.toString()

        // Without a SIZE extra, the dimen in pixels is divided by scaledDensity to get sp and
        // truncated, e.g. 42px at 3.0 gives 14.
        annotationDialogViewModel.textSize = intent.getIntExtra(SIZE, (resources.getDimension(R.dimen.annotation_text_size) / resources.displayMetrics.scaledDensity).toInt())
        textViewSize?.text = annotationDialogViewModel.textSize.toString()
        editText?.setTextSize(TypedValue.COMPLEX_UNIT_SP, annotationDialogViewModel.textSize.toFloat())

        editText?.setTextColor(annotationDialogViewModel.fgColor)
        editText?.setBackgroundColor(annotationDialogViewModel.bgColor)
        editText?.onFocusChangeListener = OnFocusChangeListener { _, b -> if (b) showKeyboard(true) }
    }

    private fun setupColorButtons() {
        buttonFG = findViewById<ImageView>(R.id.fgcolor)
        buttonBG = findViewById<ImageView>(R.id.bgcolor)

        // backgroundFG is still null only on the first setup of a model instance. After
        // recreation, the model keeps the colors picked so far instead of reloading the intent's.
        if (annotationDialogViewModel.backgroundFG == null) {
            annotationDialogViewModel.fgColor = intent.getIntExtra(FGCOLOR, annotationDialogViewModel.fgColor)
            annotationDialogViewModel.bgColor = intent.getIntExtra(BGCOLOR, annotationDialogViewModel.bgColor)
        }

        buttonFG?.setOnClickListener { onButtonFGClicked() }
        buttonBG?.setOnClickListener { onButtonBGClicked() }
        setFGColorFilter()
        setBGColorFilter()
        // Fresh drawables are made on every setup, which also makes the null check above false
        // from then on.
        annotationDialogViewModel.backgroundFG = GradientDrawable()
        annotationDialogViewModel.backgroundBG = GradientDrawable()
        setBackgroundFG()
        setBackgroundBG()
    }

    private fun isColorDark(color: Int): Boolean {
        // Darkness is 1 minus weighted luma over 255. White gives 0, grey 200 gives about 0.22, so
        // any luma below about 229.5 counts as dark.
        val darkness = 1 - (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255
        return darkness >= 0.10
    }

    /**
     * The drawable lives in the model and is assigned as the button background, with a 3-pixel
     * corner radius and a 2-pixel stroke in strokeColor.
     */
    internal fun setBackgroundFG() {
        annotationDialogViewModel.backgroundFG?.setColor(annotationDialogViewModel.fgColor)
        annotationDialogViewModel.backgroundFG?.cornerRadius = 3f
        annotationDialogViewModel.backgroundFG?.setStroke(2, annotationDialogViewModel.strokeColor)
        buttonFG?.background = annotationDialogViewModel.backgroundFG
    }

    internal fun setBackgroundBG() {
        annotationDialogViewModel.backgroundBG?.setColor(annotationDialogViewModel.bgColor)
        annotationDialogViewModel.backgroundBG?.cornerRadius = 3f
        annotationDialogViewModel.backgroundBG?.setStroke(2, annotationDialogViewModel.strokeColor)
        buttonBG?.background = annotationDialogViewModel.backgroundBG
    }


    /**
     * Dark swatches get the fixed filter color, and light ones get darkColorFilter from the model.
     */
    internal fun setBGColorFilter() {
        if (isColorDark(annotationDialogViewModel.bgColor))
            buttonBG?.setColorFilter(-0x1)
        else
            buttonBG?.setColorFilter(annotationDialogViewModel.darkColorFilter)
    }

    internal fun setFGColorFilter() {
        if (isColorDark(annotationDialogViewModel.fgColor))
            buttonFG?.setColorFilter(-0x1)
        else
            buttonFG?.setColorFilter(annotationDialogViewModel.darkColorFilter)
    }

    /**
     * Clearing and re-requesting focus makes the EditText's focus listener fire with true, which
     * shows the keyboard.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)

        if (hasFocus) {
            editText?.clearFocus()
            editText?.requestFocus()
        }
    }

    private fun showKeyboard(show: Boolean) {
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

        if (show) {
            // SHOW_FORCED asks the input method to show even though no tap on the field triggered
            // it.
            imm.showSoftInput(editText, InputMethodManager.SHOW_FORCED)
        } else {
            imm.hideSoftInputFromWindow(editText?.windowToken, 0)
        }
    }

    /**
     * Back goes through the same path as Cancel, so it also sets a result and finishes.
     */
    override fun onBackPressed() {
        onCancelButtonClicked()
    }

    private inner class TextSizeSeekBarListener : SeekBar.OnSeekBarChangeListener {
        override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
            // Inverse of setupSeekBar's offset: progress 0 maps to size 10.
            annotationDialogViewModel.textSize = progress + 10
            textViewSize?.text = annotationDialogViewModel.textSize.toString()
            editText?.setTextSize(TypedValue.COMPLEX_UNIT_SP, annotationDialogViewModel.textSize.toFloat())
        }

        override fun onStartTrackingTouch(seekBar: SeekBar) {}
        override fun onStopTrackingTouch(seekBar: SeekBar) {
            // Fires once per drag, when the finger lifts, not for each progress step.
            trackMetric("font_size_changed")
        }
    }

    internal fun trackMetric(eventName: String) {
        MetricsEventHandler.trackEvent("USER_ACTION_Android",
            "drawing",
            eventName,
            0L)
    }

    /**
     * Both the dialog layout and its scroll view are switched together, and the keyboard follows:
     * shown when visible, hidden otherwise.
     */
    internal fun setViewsVisibility(visibility: Int) {
        val layout = findViewById<ConstraintLayout?>(R.id.dialog_layout)
        layout?.visibility = visibility
        val scrollView = findViewById<ScrollView?>(R.id.dialog_layout_scroll_view)
        scrollView?.visibility = visibility

        val isVisible = visibility == View.VISIBLE
        showKeyboard(isVisible)
    }

    private fun onButtonFGClicked() {
        // The state is set before the dialog shows, so restoreState can reopen this picker if the
        // activity is recreated while it is open.
        annotationDialogViewModel.colorPickerDialogState = ColorPickerDialogState.OPENED_FG
        trackMetric("text_edit_change_text_color_clicked")
        setViewsVisibility(View.INVISIBLE)
        // The current fgColor is passed as both of the dialog's colors. The dialog is kept in
        // pickerDialog so onDestroy and restoreState can reach it.
        val colorPickerDialog = ColorPickerDialog(this,
                                                  annotationDialogViewModel.fgColor,
                                                  annotationDialogViewModel.fgColor,
                                                  onColorPickerFGListener,
                                                  annotationDialogViewModel)
        annotationDialogViewModel.fgColor = annotationDialogViewModel.fgColor
        colorPickerDialog.show()
        pickerDialog = colorPickerDialog
    }

    private fun onButtonBGClicked() {
        // Same flow as the foreground button, using OPENED_BG, bgColor and the background
        // listener.
        annotationDialogViewModel.colorPickerDialogState = ColorPickerDialogState.OPENED_BG
        trackMetric("text_edit_change_bg_color_clicked")
        setViewsVisibility(View.INVISIBLE)
        val colorPickerDialog = ColorPickerDialog(this,
                                                  annotationDialogViewModel.bgColor,
                                                  annotationDialogViewModel.bgColor,
                                                  onColorPickerBGListener,
                                                  annotationDialogViewModel)
        annotationDialogViewModel.bgColor = annotationDialogViewModel.bgColor
        colorPickerDialog.show()
        pickerDialog = colorPickerDialog
    }

    companion object {
        /**
         * Result codes the caller tells apart: 1 for save, 2 for cancel while editing, 4 for
         * cancel of a new annotation.
         */
        const val RESULT_CANCEL = 2
        const val RESULT_SAVE = 1
        const val RESULT_CANCELED_DELETE = 4
        /**
         * Extra keys used both when reading the launch intent and when writing the result intent.
         */
        const val TEXT = "text"
        const val SIZE = "size"
        const val EDITING = "isEditing"
        const val FGCOLOR = "fgcolor"
        const val BGCOLOR = "bgcolor"
        const val INDEX = "index"
    }
}
