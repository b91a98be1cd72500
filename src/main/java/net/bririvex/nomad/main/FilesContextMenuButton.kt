/*
 * Shows a per-file popup menu on top of ContextMenuButton for any model type. setup stores the
 * model and listener before calling super.setup(), so any hook that call triggers can already read
 * them. Subclasses decide which entries apply through the abstract can checks and supply the
 * displayed name. Entries the model does not allow are hidden, and a tap is routed by view id to
 * the matching listener callback before the popup closes.
 */
package net.bririvex.nomad.main

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import net.bririvex.nomad.R
import net.bririvex.utils.ContextMenuButton

abstract class FilesContextMenuButton<T : Any>(context: Context, attrs: AttributeSet?) : ContextMenuButton(context, attrs) {

    /**
     * Assigned only in setup; reading it or listener before setup throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var model: T
    private lateinit var listener: FilesClickListener<T>

    fun setup(model: T, clickListener: FilesClickListener<T>) {
        this.model = model
        listener = clickListener

        super.setup()
    }

    override fun addFileName(view: View) {
        (view.findViewById(R.id.file_name_text_view) as TextView).text = getModelName(model)
    }

    override fun setupContextMenuClickListeners(contextMenuView: ViewGroup) {
        // Each visited view gets the same handler, which passes its own id on; a view whose id has
        // no branch in handleContextMenuItemClick still closes the popup when tapped.
        contextMenuView.doForEachView {
            it.setOnClickListener { handleContextMenuItemClick(it.id) }
        }
    }

    override fun setupContextMenuVisibilities(contextMenuView: ViewGroup) {
        contextMenuView.doForEachView {
            setupVisibility(it)
        }
    }

    /**
     * This only ever sets GONE: an entry whose check passes keeps the visibility its layout gives
     * it, ids not listed are left alone, and the vwx entry is hidden for every model.
     */
    private fun setupVisibility(view: View) {
        when (view.id) {
            R.id.generate_photogrammetry_layout -> {
                if (!canStartPhotogrammetry(model)) {
                    view.visibility = View.GONE
                }
            }
            R.id.share_layout -> {
                if (!canShare(model)) {
                    view.visibility = View.GONE
                }
            }
            R.id.share_link_layout -> {
                if (!canShareLink(model)) {
                    view.visibility = View.GONE
                }
            }
            R.id.download_layout -> {
                if (!canDownload(model)) {
                    view.visibility = View.GONE
                }
            }
            R.id.delete_layout -> {
                if (!canDelete(model)) {
                    view.visibility = View.GONE
                }
            }
            R.id.generate_pdf_layout -> {
                if (!canProcessPdf(model)) {
                    view.visibility = View.GONE
                }
            }
            R.id.generate_3d_layout -> {
                if (!canGenerate3dModel(model)) {
                    view.visibility = View.GONE
                }
            }
            R.id.generate_vwx_file_layout -> {
                view.visibility = View.GONE
            }
        }
    }

    private fun handleContextMenuItemClick(layoutClickedId: Int) {
        when (layoutClickedId) {
            R.id.generate_photogrammetry_layout -> listener.onPhotogrammetryClicked(model)
            R.id.share_layout -> listener.onFileShareClicked(model)
            R.id.share_link_layout -> listener.onFileShareLinkClicked(model)
            R.id.download_layout -> listener.onFileDownloadClicked(model)
            R.id.delete_layout -> listener.onFileDeleteClicked(model)
            R.id.generate_pdf_layout -> listener.onFileProcessClicked(model)
            R.id.generate_3d_layout -> listener.onGenerate3dClicked(model)
        }
        // Runs after every tap, whether or not the id matched a branch.
        hidePopupWindow()
    }

    abstract fun canStartPhotogrammetry(model: T): Boolean
    abstract fun canShare(model: T): Boolean
    abstract fun canShareLink(model: T): Boolean
    abstract fun canDownload(model: T): Boolean
    abstract fun canDelete(model: T): Boolean
    abstract fun canProcessPdf(model: T): Boolean
    abstract fun getModelName(model: T): String
    abstract fun canGenerate3dModel(model: T): Boolean
}
