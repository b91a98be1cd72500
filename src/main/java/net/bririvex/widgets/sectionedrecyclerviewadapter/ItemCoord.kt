/*
 * Locates an item by its section index and its position within that section.
 */
package net.bririvex.widgets.sectionedrecyclerviewadapter

data class ItemCoord(val section: Int, val relativePos: Int)
