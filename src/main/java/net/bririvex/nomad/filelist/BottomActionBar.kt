/*
 * Drives a bar of image buttons that act on the current list selection, with the listener holding
 * the selection and the logic. setup walks every child of the bottom_actions_bar group and asks
 * isButtonEnabledForSelectedItems, which defers to the listener's can-checks, whether to enable or
 * dim each button. onClick handles each tap: with nothing selected it logs a metrics event and
 * shows a toast; otherwise it disables all buttons and executeActionForButton calls the matching
 * listener action. Subclasses supply the listener and may override the open button hooks.
 */
package net.bririvex.nomad.filelist

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout

import net.bririvex.nomad.R
import net.bririvex.nomad.data.metrics.MetricsEventHandler

abstract class BottomActionBar<T> constructor(
        context: Context,
        attrs: AttributeSet
) : RelativeLayout(context, attrs), View.OnClickListener {

    /**
     * The host implements this contract; the Int flag passed to actions is one of the
     * DIALOG_DISMISS_SELECTION constants.
     */
    interface BottomActionBarListener<T> {
        fun getSelected(): List<T>
        fun showToastNoFilesSelected()
        fun generate3dForSelected(flag: Int)
        fun processSelected(flag: Int)
        fun downloadSelected()
        fun deleteSelected(flag: Int)
        fun showPhotogrammetryFolderDialog()

        fun canProcessPdfForItems(selectedItems:  List<T>): Boolean
        fun canGenerate3dForItems(selectedItems:  List<T>): Boolean
        fun canDownloadItems(selectedItems:  List<T>): Boolean
        fun canDeleteItems(selectedItems: List<T>): Boolean
        fun canStartPhotogrammetryForItems(selectedItems: List<T>): Boolean
    }

    /**
     * Setup and every click path read this, so it must be assigned before setup runs or any button
     * is clicked.
     */
    abstract var listener: BottomActionBarListener<T>

    /**
     * Recomputes each button's enabled state from the current selection; in this class it is the
     * only method that can re-enable buttons after onClick disables them.
     */
    fun setup() {
        val parent = findViewById<ViewGroup>(R.id.bottom_actions_bar)
        val childCount = parent.childCount
        for (i in 0 until childCount) {
            // Every child must be an ImageView, or this cast throws ClassCastException.
            val child = parent.getChildAt(i) as ImageView
            // Initialize all button states
            setupButton(child, listener.getSelected())
        }
    }

    protected open fun setupButton(button: ImageView, selectedItems: List<T>) {
        val enabled = isButtonEnabledForSelectedItems(button.id, selectedItems)
        setEnabled(button, enabled)
    }

    protected open fun setClickListeners() {
        findViewById<ImageView>(R.id.generate_3d_action_item).setOnClickListener(this)
        findViewById<ImageView>(R.id.generate_pdf_action_item).setOnClickListener(this)
        findViewById<ImageView>(R.id.download_action_item).setOnClickListener(this)
        findViewById<ImageView>(R.id.delete_action_item).setOnClickListener(this)
        findViewById<ImageView>(R.id.photogrammetry_action_item).setOnClickListener(this)
    }

    /**
     * A disabled button is both made unclickable and dimmed to 39% opacity.
     */
    protected fun setEnabled(view: View, isEnabled: Boolean) {
        view.isEnabled = isEnabled
        view.alpha = if (isEnabled) 1.0f else 0.39f
    }

    /**
     * Actions that take a flag are given DIALOG_DISMISS_SELECTION_KEEP; an id not listed here does
     * nothing.
     */
    protected open fun executeActionForButton(button: View) {
        when (button.id) {
            R.id.delete_action_item -> {
                listener.deleteSelected(DIALOG_DISMISS_SELECTION_KEEP)
            }
            R.id.download_action_item -> {
                listener.downloadSelected()
            }
            R.id.generate_3d_action_item -> {
                listener.generate3dForSelected(DIALOG_DISMISS_SELECTION_KEEP)
            }
            R.id.generate_pdf_action_item -> {
                listener.processSelected(DIALOG_DISMISS_SELECTION_KEEP)
            }
            R.id.photogrammetry_action_item -> {
                listener.showPhotogrammetryFolderDialog()
            }
        }
    }

    /**
     * Any id not listed returns false, so setup shows such a button as disabled.
     */
    protected open fun isButtonEnabledForSelectedItems(buttonId: Int, selectedItems: List<T>): Boolean {
        return when (buttonId) {
            R.id.delete_action_item -> {
                listener.canDeleteItems(selectedItems)
            }
            R.id.download_action_item -> {
                listener.canDownloadItems(selectedItems)
            }
            R.id.generate_3d_action_item -> {
                listener.canGenerate3dForItems(selectedItems)
            }
            R.id.generate_pdf_action_item -> {
                listener.canProcessPdfForItems(selectedItems)
            }
            R.id.photogrammetry_action_item -> {
                listener.canStartPhotogrammetryForItems(selectedItems)
            }
            else -> false
        }
    }

    /**
     * Picks a metrics event name by button id, then logs it and shows the no-selection toast for
     * every id.
     */
    private fun handleButtonClickNoFilesSelected(buttonId: Int) {
        var metricsEvent = ""
        when (buttonId) {
            R.id.delete_action_item -> {
                metricsEvent = "delete_button_clicked_no_files"
            }
            R.id.download_action_item -> {
                metricsEvent = "download_button_clicked_no_files"
            }
            R.id.generate_pdf_action_item -> {
                metricsEvent = "process_button_clicked_no_files"
            }
            R.id.share_link_action_item -> {
                metricsEvent = "share_link_button_clicked_no_files"
            }
            R.id.share_action_item -> {
                metricsEvent = "share_button_clicked_no_files"
            }
        }
        MetricsEventHandler.trackUserActionFileList(metricsEvent)
        listener.showToastNoFilesSelected()
    }

    /**
     * Sets one state on every child, ignoring the per-button rules that setup uses.
     */
    private fun setButtonsEnabled(enabled: Boolean) {
        val parent = findViewById<ViewGroup>(R.id.bottom_actions_bar)
        val childCount = parent.childCount
        for (i in 0 until childCount) {
            val child = parent.getChildAt(i)
            setEnabled(child, enabled)
        }
    }

    /**
     * The selection is read at click time, not taken from the state that setup saw.
     */
    override fun onClick(button: View) {
        if (listener.getSelected().isEmpty()) {
            handleButtonClickNoFilesSelected(button.id)
        } else {
            // Buttons are disabled before the action starts, so repeat taps have no effect until
            // setup recomputes the states.
            setButtonsEnabled(false)
            executeActionForButton(button)
        }
    }
}
