package net.bririvex.nomad.shared.ui

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import net.bririvex.nomad.R
import net.bririvex.utils.ContextMenuButton

/**
 * A context menu button for one shared item: it binds a UISharedModel and a listener, hides the
 * menu entries the listener rejects, and sends taps on entries to the matching listener action
 * before closing the popup. setup must run before any of the overridden hooks, because they all
 * read both lateinit fields.
 */
class SharedContextMenuButton : ContextMenuButton {

	private lateinit var listener: OnSharedItemViewClickListener
	private lateinit var model: UISharedModel

	constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

	fun setup(model: UISharedModel, onContextMenuClickListener: OnSharedItemViewClickListener) {
		// The model and listener are assigned before super.setup() because the hooks read them.
		this.model = model
		listener = onContextMenuClickListener
		super.setup()
	}

	override fun setupContextMenuClickListeners(contextMenuView: ViewGroup) {
		// Every child view gets the same click handler, which dispatches on the view's id.
		contextMenuView.doForEachView { view ->
			view.setOnClickListener { handleContextMenuItemClick(it.id) }
		}
	}

	override fun setupContextMenuVisibilities(contextMenuView: ViewGroup) {
		contextMenuView.doForEachView { view ->
			setupVisibility(view, model)
		}
	}

    override fun addFileName(view: View) {
        val textView = view.findViewById<TextView>(R.id.file_name_text_view)
        textView.text = model.name
    }

	private fun setupVisibility(view: View, model: UISharedModel) {
		// Entries are only ever hidden here, never made visible again. Views whose ids are not
		// listed keep their current visibility.
		when (view.id) {
            R.id.delete_layout -> if (!listener.canDelete(model)) view.visibility = View.GONE
            R.id.share_layout -> if (!listener.canShare(model)) view.visibility = View.GONE
            R.id.share_link_layout -> if (!listener.canShareLink(model)) view.visibility = View.GONE
            R.id.generate_pdf_layout -> if (!listener.canProcessPdf(model)) view.visibility = View.GONE
            R.id.generate_3d_layout -> if (!listener.canGenerate3dModel(model)) view.visibility = View.GONE
            R.id.download_layout -> if (!listener.canDownload(model)) view.visibility = View.GONE
            // The vwx entry is hidden for every model.
            R.id.generate_vwx_file_layout -> view.visibility = View.GONE
            // Photogrammetry is offered only for folders, and the listener is not asked.
            R.id.generate_photogrammetry_layout -> if (!model.isFolder) view.visibility = View.GONE
        }
	}

	private fun handleContextMenuItemClick(viewId: Int) {
		when (viewId) {
            R.id.delete_layout -> listener.deleteSelectedItem(model)
            R.id.share_layout -> listener.shareSelectedItem(model)
            R.id.share_link_layout -> listener.shareLinkForSelectedItem(model)
            R.id.generate_pdf_layout -> listener.processSelectedItem(model)
            R.id.generate_3d_layout -> listener.generate3dModelForSelectedItem(model)
            R.id.download_layout -> listener.downloadSelectedItem(model)
            R.id.generate_photogrammetry_layout -> listener.photogrammetrySelectedItem(model)
        }
		// The popup closes after any tap, even on ids that have no matching action.
		hidePopupWindow()
	}
}
