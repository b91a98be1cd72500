package net.bririvex.widgets.sectionedrecyclerviewadapter

import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Base of every holder a SectionedRecyclerViewAdapter shows: headers, items and footers.
 */
open class SectionedViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
