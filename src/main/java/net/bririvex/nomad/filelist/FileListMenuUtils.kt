/*
 * Null-tolerant extension functions that control the file list toolbar's DONE button and search
 * view, and connect search text to a Filterable. Every function accepts a null receiver and then
 * does nothing. setup first restores a saved query and runs the filter once, then installs a
 * listener that filters again on each text change and submit. Every filter run reports its item
 * count to afterSearchAction.
 */
package net.bririvex.nomad.filelist

import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Filterable
import androidx.appcompat.widget.SearchView
import net.bririvex.nomad.R

fun Menu?.hideDoneButton() {
    this?.findItem(R.id.filelist_done)?.isVisible = false
}

/**
 * Shows the DONE button and clears the focus of the search view.
 */
fun Menu?.showDoneButton() {
    this?.findItem(R.id.filelist_done)?.isVisible = true
    getSearchViewOrNull().clearFocus()
}


/**
 * The view is expanded or collapsed before the listener is attached, so restoring a saved search
 * does not trigger onMenuExpandChangedAction. Later, expanding passes View.INVISIBLE, collapsing
 * passes View.VISIBLE and clears state, and returning true lets both proceed.
 */
fun Menu?.setupSearchViewMenuItem(
    searchedString: String,
    onMenuExpandChangedAction: (isExpanded: Int) -> Unit,
    clearStateAction: () -> Unit,
) {
    val searchItem = this?.findItem(R.id.filelist_search)
    if (searchedString.isNotEmpty()) {
        searchItem?.expandActionView()
    } else {
        searchItem?.collapseActionView()
    }
    searchItem?.setOnActionExpandListener(object : MenuItem.OnActionExpandListener {
        override fun onMenuItemActionExpand(menuItem: MenuItem): Boolean {
            onMenuExpandChangedAction(View.INVISIBLE)
            return true
        }

        override fun onMenuItemActionCollapse(menuItem: MenuItem): Boolean {
            onMenuExpandChangedAction(View.VISIBLE)
            clearStateAction()
            return true
        }
    })
}

/**
 * An empty query is returned as null, so callers only handle null for "no search".
 */
fun SearchView?.getQueryOrNull() = this?.query?.toString()?.takeIf { it.isNotEmpty() }

/**
 * Inside the body the member clearFocus wins over this extension, so the call does not recurse.
 */
fun SearchView?.clearFocus() = this?.clearFocus()

/**
 * A non-null action view that is not a SearchView makes this cast throw.
 */
fun Menu?.getSearchViewOrNull() = this?.findItem(R.id.filelist_search)?.actionView as SearchView?

fun SearchView?.setup(searchedString: String, filterListener: Filterable, afterSearchAction: (itemCount: Int) -> Unit) {
    this?.restoreState(filterListener, searchedString, afterSearchAction)
    this?.setOnQueryTextListener(filterListener, afterSearchAction)
}

private fun SearchView.restoreState(filterListener: Filterable, searchedString: String, afterSearchAction: (itemCount: Int) -> Unit) {
    if (searchedString.isEmpty()) {
        return
    }
    // The query listener is not yet installed when this runs, so the explicit filter call below
    // does the filtering.
    setQuery(searchedString, true)
    filterListener.filter.filter(query) { itemCount ->
        afterSearchAction(itemCount)
    }
}

private fun SearchView.setOnQueryTextListener(filterListener: Filterable, afterSearchAction: (itemCount: Int) -> Unit) {
    this.setOnQueryTextListener(object : SearchView.OnQueryTextListener {

        override fun onQueryTextSubmit(query: String): Boolean {
            filterListener.filter.filter(query) { itemCount ->
                afterSearchAction(itemCount)
            }
            // Returning false lets the SearchView carry out its default action after filtering.
            return false
        }

        override fun onQueryTextChange(query: String): Boolean {
            filterListener.filter.filter(query) { itemCount ->
                afterSearchAction(itemCount)
            }
            return false
        }
    })
}
