package net.bririvex.widgets.sectionedrecyclerviewadapter

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * A RecyclerView adapter whose rows are grouped in sections. Each section is laid out as a header
 * (left out for an empty section unless showHeadersForEmptySections), its items, then a footer
 * when showFooters is set. Subclasses give the counts (ItemProvider) and bind each kind of row;
 * positions handed to them are both relative to the section and absolute in the list.
 */
abstract class SectionedRecyclerViewAdapter<VH : SectionedViewHolder> : RecyclerView.Adapter<VH>(), ItemProvider {

    companion object {
        const val VIEW_TYPE_HEADER = -2
        const val VIEW_TYPE_FOOTER = -3
        const val VIEW_TYPE_ITEM = -1
    }

    override var showHeadersForEmptySections: Boolean = false

    override var showFooters: Boolean = false

    /**
     * The grid this adapter's rows are laid out in, if any.
     */
    private var gridLayoutManager: GridLayoutManager? = null

    fun setLayoutManager(layoutManager: GridLayoutManager?) {
        gridLayoutManager = layoutManager
    }

    abstract fun onBindHeaderViewHolder(holder: VH, section: Int, expanded: Boolean)

    abstract fun onBindFooterViewHolder(holder: VH, section: Int)

    abstract fun onBindViewHolder(holder: VH, section: Int, relativePosition: Int, absolutePosition: Int)

    /**
     * The view type of an item row; header and footer rows have their own negative types.
     */
    open fun getItemViewType(section: Int, relativePosition: Int, absolutePosition: Int): Int = VIEW_TYPE_ITEM

    open fun getHeaderId(section: Int): Long = RecyclerView.NO_ID

    open fun getFooterId(section: Int): Long = RecyclerView.NO_ID

    open fun getItemId(section: Int, position: Int): Long = RecyclerView.NO_ID

    private fun hasHeader(section: Int) = showHeadersForEmptySections || getItemCount(section) > 0

    private fun rowsInSection(section: Int) =
        (if (hasHeader(section)) 1 else 0) + getItemCount(section) + (if (showFooters) 1 else 0)

    final override fun getItemCount(): Int = (0 until getSectionCount()).sumOf { rowsInSection(it) }

    /**
     * Section and position inside it of the row at this list position. A header row has relative
     * position -1, a footer row the section's item count.
     */
    fun getRelativePosition(absolutePosition: Int): ItemCoord {
        var start = 0
        for (section in 0 until getSectionCount()) {
            val rows = rowsInSection(section)
            if (absolutePosition < start + rows) {
                val offset = absolutePosition - start - (if (hasHeader(section)) 1 else 0)
                return ItemCoord(section, offset)
            }
            start += rows
        }
        return ItemCoord(-1, -1)
    }

    /**
     * The list position of an item row.
     */
    fun getAbsolutePosition(section: Int, relativePosition: Int): Int {
        var start = 0
        for (s in 0 until section) {
            start += rowsInSection(s)
        }
        return start + (if (hasHeader(section)) 1 else 0) + relativePosition
    }

    fun isHeader(position: Int): Boolean {
        val coord = getRelativePosition(position)
        return coord.section >= 0 && coord.relativePos == -1
    }

    fun isFooter(position: Int): Boolean {
        val coord = getRelativePosition(position)
        return coord.section >= 0 && showFooters && coord.relativePos == getItemCount(coord.section)
    }

    override fun getItemViewType(position: Int): Int {
        val coord = getRelativePosition(position)
        return when {
            isHeader(position) -> VIEW_TYPE_HEADER
            isFooter(position) -> VIEW_TYPE_FOOTER
            else -> getItemViewType(coord.section, coord.relativePos, position)
        }
    }

    override fun getItemId(position: Int): Long {
        val coord = getRelativePosition(position)
        return when {
            isHeader(position) -> getHeaderId(coord.section)
            isFooter(position) -> getFooterId(coord.section)
            else -> getItemId(coord.section, coord.relativePos)
        }
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        val coord = getRelativePosition(position)
        when {
            isHeader(position) -> onBindHeaderViewHolder(holder, coord.section, true)
            isFooter(position) -> onBindFooterViewHolder(holder, coord.section)
            else -> onBindViewHolder(holder, coord.section, coord.relativePos, position)
        }
    }
}
