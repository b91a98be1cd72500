/*
 * A toolbar that shows a NavigationView for picking a root item, with a dropdown list and a
 * dimming overlay that both live in the toolbar's parent layout. setup must run once the toolbar
 * has a ViewGroup parent, because it adds the dropdown there, wires the clicks and sets the first
 * open state. The private isDropdownVisible property reads its state from navigationView, and its
 * setter shows or hides the dropdown and the overlay together. Picking an item tells the listener,
 * makes the item current and toggles the dropdown.
 */
package net.bririvex.folderchooser.ui

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import net.bririvex.folderchooser.R
import net.bririvex.widgets.hideAnimated
import net.bririvex.widgets.showAnimated
import net.bririvex.widgets.navigationdropdown.NavigationItem
import net.bririvex.widgets.navigationdropdown.NavigationView

class FolderChooserToolbar(context: Context, attrs: AttributeSet?) :
    Toolbar(context, attrs) {

    /**
     * Looked up lazily in the parent, so the cast fails if it is first used before the toolbar is
     * attached to a ViewGroup.
     */
    private val overlay: View by lazy {
        (parent as ViewGroup).findViewById<View>(R.id.toolbar_overlay)
    }

    private val navigationView: NavigationView by lazy {
        val view = findViewById<NavigationView>(R.id.navigationView)
        view
    }

    var onToolbarActionListener: OnToolbarActionListener? = null

    interface OnToolbarActionListener {
        fun onRootChanged(navigationItem: NavigationItem)
    }

    fun setup(roots: List<NavigationItem>, currentRoot: NavigationItem, isOpened: Boolean) {
        navigationView.setCurrentNavigationItem(currentRoot)
        navigationView.visibility = View.VISIBLE

        (parent as ViewGroup).addView(navigationView.inflateDropdown(this))
        addClickListeners()
        navigationView.setupDropdownListView(roots) { v -> onListViewItemClicked(v) }

        // This goes through the setter, so the first state is applied with the show or hide
        // animation.
        isDropdownVisible = isOpened
    }

    private fun addClickListeners() {
        overlay.setOnClickListener {
            hideDropdownAnimated()
        }
        navigationView.setOnClickListener {
            toggleDropdown()
        }
    }

    private fun toggleDropdown() {
        isDropdownVisible = navigationView.isDropdownVisible.not()
    }

    private fun showDropdownAnimated() {
        navigationView.showDropdownAnimated()
        overlay.showAnimated()
    }

    private var isDropdownVisible: Boolean
        get() = navigationView.isDropdownVisible
        private set(value) {
            if (value) {
                showDropdownAnimated()
            } else {
                hideDropdownAnimated()
            }
        }

    private fun hideDropdownAnimated() {
        navigationView.hideDropdownAnimated()
        overlay.hideAnimated()
    }

    private fun onListViewItemClicked(view: View) {
        // Each list row must carry its NavigationItem as its tag, or this cast throws.
        val clickedItem = view.tag as NavigationItem
        onToolbarActionListener?.onRootChanged(clickedItem)
        navigationView.setCurrentNavigationItem(clickedItem)
        // The toggle reads the current state from navigationView, so a dropdown that is open when
        // the item is picked gets closed.
        toggleDropdown()
    }
}
