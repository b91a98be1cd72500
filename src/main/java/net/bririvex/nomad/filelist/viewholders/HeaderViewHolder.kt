/*
 * Extends SectionedViewHolder directly, not BaseViewHolder, and holds only the header's title text
 * view.
 */
package net.bririvex.nomad.filelist.viewholders

import android.view.View
import android.widget.TextView
import net.bririvex.nomad.R
import net.bririvex.widgets.sectionedrecyclerviewadapter.SectionedViewHolder

/**
 * View holder for header view
 */
class HeaderViewHolder(root: View): SectionedViewHolder(root) {
    val titleTextView: TextView = root.findViewById(R.id.header_text)
}
