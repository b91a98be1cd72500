/*
 * Narrows a fixed list of files to those whose names contain the typed text, ignoring case, and
 * passes the matches to a listener. As with android.widget.Filter, performFiltering does the
 * matching and publishResults delivers the list and the query text to refreshListWithResults.
 */
package net.bririvex.nomad.filelist

import android.widget.Filter
import java.util.Locale
import net.bririvex.nomad.data.FileInfo
import net.bririvex.nomad.main.FilesFilterListener

internal class FileListFilter(private val fileList: List<FileInfo>,
                              private val filterListener: FilesFilterListener<FileInfo>) : Filter() {

    override fun performFiltering(constraint: CharSequence): Filter.FilterResults {
        return Filter.FilterResults().apply {
            // An empty constraint returns the whole list without filtering. For the text "plan",
            // both "Plan.pdf" and "siteplan.png" match.
            val filterList = if (constraint.isEmpty()) {
                fileList
            } else {
                fileList.filter {
                    it.name.lowercase(Locale.getDefault()).contains(constraint.toString().lowercase(Locale.getDefault()))
                }
            }
            values = filterList
        }
    }

    override fun publishResults(constraint: CharSequence?, results: Filter.FilterResults?) {
        @Suppress("UNCHECKED_CAST")
        val filteredList = (results?.values as? List<FileInfo>) ?: listOf<FileInfo>()
        filterListener.refreshListWithResults(filteredList, constraint.toString())
    }
}
