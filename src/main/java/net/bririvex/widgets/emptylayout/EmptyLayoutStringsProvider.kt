/*
 * Holds the empty-state strings, each assigned before EmptyLayout reads it.
 */
package net.bririvex.widgets.emptylayout

object EmptyLayoutStringsProvider
{
    lateinit var offlineTitle: String
    lateinit var emptyFolderTitle: String
    lateinit var emptyProjectTitle: String
    lateinit var emptyProjectText: String
}
