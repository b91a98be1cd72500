/*
 * A context-menu button for one measurement file that overrides ContextMenuButton's hooks for the
 * file name, item visibility and click handling. setup assigns every field before calling
 * super.setup(). The lateinit fields throw if a hook reads them before setup has run, so setup
 * must come first. Each click runs at most one callback and then hides the popup.
 */
package net.bririvex.nomad.measure

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.File
import net.bririvex.nomad.R
import net.bririvex.utils.ContextMenuButton

class MeasureContextMenuButton(context: Context, attrs: AttributeSet?) :
    ContextMenuButton(context, attrs) {

    private lateinit var file: File
    private lateinit var deleteAction: (index: Int, file: File) -> Unit
    private lateinit var submitJobAction: (file: File) -> Unit
    /**
     * Null hides the PDF entry and turns a click on it into a no-op.
     */
    private var exportToPdfAction: ((file: File) -> Unit)? = null
    /**
     * Handed to deleteAction as the index, together with the file.
     */
    private var itemPos: Int = 0

    fun setup(
        file: File,
        itemPos: Int,
        deleteAction: (index: Int, file: File) -> Unit,
        submitJobAction: (file: File) -> Unit,
        exportToPdfAction: ((file: File) -> Unit)?
    ) {
        this.deleteAction = deleteAction
        this.submitJobAction = submitJobAction
        this.exportToPdfAction = exportToPdfAction
        this.itemPos = itemPos
        this.file = file
        super.setup()
    }

    override fun addFileName(view: View) {
        // Drops a trailing .json, so survey.json shows as survey; other names are shown unchanged.
        view.findViewById<TextView>(R.id.file_name_text_view).text =
            file.name.removeSuffix(".json")
    }

    override fun setupContextMenuClickListeners(contextMenuView: ViewGroup) {
        contextMenuView.doForEachView {
            it.setOnClickListener { view -> handleContextMenuItemClick(view.id) }
        }
    }

    override fun setupContextMenuVisibilities(contextMenuView: ViewGroup) {
        contextMenuView.doForEachView { setupVisibility(it) }
    }

    /**
     * Only delete, VWX generation and, when a PDF action exists, PDF export are shown; every other
     * child view is hidden.
     */
    private fun setupVisibility(view: View) = when (view.id) {
        R.id.delete_layout -> {
            view.visibility = View.VISIBLE
        }
        R.id.generate_vwx_file_layout -> {
            view.visibility = View.VISIBLE
        }
        R.id.generate_pdf_layout -> {
            view.visibility = if (exportToPdfAction != null) View.VISIBLE else View.GONE
        }
        else -> view.visibility = View.GONE
    }

    /**
     * An unknown id runs no action, but the popup is still hidden after any click.
     */
    private fun handleContextMenuItemClick(layoutClickedId: Int) {
        when (layoutClickedId) {
            R.id.delete_layout -> deleteAction( itemPos, file )
            R.id.generate_pdf_layout -> exportToPdfAction?.invoke(file)
            R.id.generate_vwx_file_layout -> submitJobAction(file)
        }
        hidePopupWindow()
    }

}
