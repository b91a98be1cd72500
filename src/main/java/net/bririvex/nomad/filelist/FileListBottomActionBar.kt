/*
 * Adds share and share-link buttons to the base bottom action bar for selected files. The layout
 * is inflated in init and click listeners are wired right after. Clicks and enable checks for
 * these two ids go to a FileListBottomActionBarListener, and all other ids fall through to the
 * base class. The listener must be set before any click or enable check, because the field behind
 * it is lateinit.
 */
package net.bririvex.nomad.filelist

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import net.bririvex.nomad.R
import net.bririvex.nomad.data.FileInfo

class FileListBottomActionBar(context: Context, attrs: AttributeSet) :
    BottomActionBar<FileInfo>(context, attrs) {
    /**
     * Each action is paired with a check that decides, from the current selection, whether its
     * button is enabled.
     */
    interface FileListBottomActionBarListener : BottomActionBarListener<FileInfo> {
        fun shareSelected()
        fun canShareItems(items: List<FileInfo>): Boolean
        fun shareLinkForSelected()
        fun canShareLinkForItems(items: List<FileInfo>): Boolean
    }

    private lateinit var fileListListener: FileListBottomActionBarListener

    init {
        // Inflation has to come first, since setClickListeners looks the buttons up by id.
        RelativeLayout.inflate(context, R.layout.filelist_bottom_bar, this)

        setClickListeners()
    }

    /**
     * The property is typed as the base listener but stored as the narrower type. Reading it
     * before it is set throws UninitializedPropertyAccessException.
     */
    override var listener: BottomActionBar.BottomActionBarListener<FileInfo>
    get() {
        return this.fileListListener
    }

    set(actionBarListener) {
        // Any listener that is not a FileListBottomActionBarListener fails here with
        // ClassCastException.
        this.fileListListener = actionBarListener as FileListBottomActionBarListener
    }

    override fun setClickListeners() {
        // The base class wires its own buttons first, and the two share buttons are added on top.
        super.setClickListeners()

        this.findViewById<ImageView>(R.id.share_action_item).setOnClickListener(this)
        this.findViewById<ImageView>(R.id.share_link_action_item).setOnClickListener(this)
    }

    override fun executeActionForButton(button: View) {
        when (button.id) {
            R.id.share_action_item -> fileListListener.shareSelected()
            R.id.share_link_action_item -> fileListListener.shareLinkForSelected()
            else -> super.executeActionForButton(button)
        }
    }

    /**
     * item is a view id. Unknown ids are decided by the base class.
     */
    override fun isButtonEnabledForSelectedItems(item: Int, selectedItems: List<FileInfo>): Boolean {
        return when (item) {
            R.id.share_action_item -> fileListListener.canShareItems(selectedItems)
            R.id.share_link_action_item -> fileListListener.canShareLinkForItems(selectedItems)
            else -> super.isButtonEnabledForSelectedItems(item, selectedItems)
        }
    }
}
