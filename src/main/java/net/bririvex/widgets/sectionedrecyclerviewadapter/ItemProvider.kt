package net.bririvex.widgets.sectionedrecyclerviewadapter

/**
 * Used to provide items for a SectionedRecyclerViewAdapter
 */
interface ItemProvider
{
    // Sections are addressed by index; getItemCount takes one such index.
    fun getSectionCount(): Int

    /**
     * @returns the number items for a given section index
     */
    fun getItemCount(sectionIndex: Int): Int

    /** @returns true if headers should be added to all sections,  false otherwise */
    var showHeadersForEmptySections: Boolean

    /** true if footers should be shown, false otherwise */
    var showFooters: Boolean
}
