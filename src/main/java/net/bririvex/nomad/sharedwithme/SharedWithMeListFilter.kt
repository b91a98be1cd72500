/*
 * Filters shared-with-me entries through Android's Filter, using a case-insensitive substring
 * match on their names. performFiltering builds the list of matches. publishResults then hands
 * that list and the query text to the listener, which refreshes the shown list.
 */
package net.bririvex.nomad.sharedwithme

import android.widget.Filter

import java.util.Locale

import net.bririvex.nomad.main.FilesFilterListener
import net.bririvex.nomad.sharedwithme.data.UISharedWithMeModel

class SharedWithMeListFilter(
    private val fileList: MutableList<UISharedWithMeModel>,
    private val filterListener: FilesFilterListener<UISharedWithMeModel>
) : Filter() {

    @Suppress("UNCHECKED_CAST")
    override fun publishResults(charSequence: CharSequence?, filterResults: FilterResults?) {
       // A missing or non-list result is published as an empty list.
       filterListener.refreshListWithResults(
           filterResults?.values as? List<UISharedWithMeModel> ?: emptyList(),
           charSequence.toString()
       )
    }

    override fun performFiltering(charSequence: CharSequence): FilterResults {
        val filterResults = FilterResults()

        // An empty query returns the backing list itself, unfiltered.
        val filteredList = if (charSequence.isEmpty()) {
            fileList
        } else {
            fileList.filter { sharedWithMeModel ->
                val searchPattern = charSequence.toString().lowercase(Locale.getDefault())
                // Both sides are lowercased with the default locale, so the query "rep" matches
                // "Report.pdf".
                val fileName = sharedWithMeModel.name.lowercase(Locale.getDefault())
                fileName.contains(searchPattern)
            }
        }
        filterResults.values = filteredList
        return filterResults
    }
}
