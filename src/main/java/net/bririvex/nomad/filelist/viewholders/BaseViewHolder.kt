/*
 * Looks up, once per holder, the child views that file and folder rows share: thumbnail, name,
 * status icons, options button and sharing info. FileViewHolder and FolderViewHolder extend it, so
 * these lookups run against every layout those holders receive.
 */
package net.bririvex.nomad.filelist.viewholders

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import net.bririvex.nomad.R
import net.bririvex.utils.ContextMenuButton
import net.bririvex.widgets.sectionedrecyclerviewadapter.SectionedViewHolder

open class BaseViewHolder(rootView: ViewGroup) : SectionedViewHolder(rootView) {
    val thumbnailView: ImageView = rootView.findViewById(R.id.icon)
    val fileNameTextView: TextView = rootView.findViewById(R.id.textViewFileName)
    val warningIcon: ImageView = rootView.findViewById(R.id.warning_icon)
    val contextMenuButton: ContextMenuButton =
        rootView.findViewById(R.id.file_options_button)
    val isSharedImageView: ImageView = rootView.findViewById(R.id.file_shared_image)
    val isLinkCreatedImageView: ImageView = rootView.findViewById(R.id.file_link_created_image)
    val processingView: ImageView = rootView.findViewById(R.id.job_running)
    val isDownloadedImageView: ImageView = rootView.findViewById(R.id.file_downloaded_image)
    val isArCompatibleFile: ImageView = rootView.findViewById(R.id.file_ar)

    /**
     * Declared without an explicit type, so it is a plain View taken from the generic lookup.
     */
    val sharingView = rootView.findViewById<View>(R.id.sharedByInfo)
}
