/*
 * Toolbar that hosts a storage navigation dropdown and turns its events into
 * OnToolbarActionListener calls. setup must run first: it inflates the dropdown into the parent,
 * picks the items and click handlers by session type, and applies the opened state. Each show or
 * hide animates the dropdown and the overlay together, then reports the new visibility to the
 * listener. Picking an item dispatches by its class to a listener method and then closes the
 * dropdown.
 */
package net.bririvex.nomad.filelist

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import net.bririvex.nomad.R
import net.bririvex.nomad.session.Session
import net.bririvex.widgets.hideAnimated
import net.bririvex.widgets.showAnimated
import net.bririvex.widgets.navigationdropdown.NavigationItem
import net.bririvex.widgets.navigationdropdown.NavigationView

class FileListToolbar(context: Context, attrs: AttributeSet?) : Toolbar(context, attrs) {

    /**
     * Resolved on first use through the parent, so the toolbar must be attached to a ViewGroup
     * that contains the overlay.
     */
    private val overlay: View by lazy { (parent as ViewGroup).findViewById<View>(R.id.toolbar_overlay) }
    private val navigationView: NavigationView by lazy { findViewById<NavigationView>(R.id.navigationView) }

    var onToolbarActionListener: OnToolbarActionListener? = null

    fun setup(currentNavigationItem: NavigationItem, isOpened: Boolean) {
        navigationView.currentNavigationItem = currentNavigationItem
        val view = navigationView.inflateDropdown(this)
        // Adding only views that have no parent keeps repeated setup calls from adding the
        // dropdown twice, since addView throws for a view that already has a parent.
        if (view.parent == null) {
            (parent as ViewGroup).addView(view)
        }

        val isGuest = Session.type == Session.Type.GUEST
        addClickListeners(isGuest)

        val list = composeNavigationItems(isGuest)
        navigationView.setupDropdownListView(list, this::onListViewItemClicked)
        navigationView.enableDropdownIndicator(!isGuest)

        setIsDropdownVisible(isOpened)
    }

    fun setIsDropdownVisible(isVisible: Boolean) {
        if (isVisible) {
            showDropdownAnimated()
        } else {
            hideDropdownAnimated()
        }
    }

    fun setStorageNavigationVisibility(visibility: Int) {
        navigationView.visibility = visibility
    }

    /**
     * Guests get only SharedWithMe, and everyone else gets all five entries in this order. New
     * instances are built on each call, which works because showInFileList matches items by class.
     */
    private fun composeNavigationItems(isGuest: Boolean): List<NavigationItem> {
        return if (isGuest) listOf(SharedWithMe())
        else listOf<NavigationItem>(Root(), Dropbox(), GoogleDrive(), SharedWithMe(), Shared())
    }

    private fun addClickListeners(isGuest: Boolean) {
        overlay.setOnClickListener { hideDropdownAnimated() }

        // Guests get no toggle on the navigation view, and setup disables their indicator, but
        // setup can still open the dropdown when isOpened is true.
        if (!isGuest) {
            navigationView.setOnClickListener { toggleDropdown() }
        }
    }

    private fun toggleDropdown() {
        setIsDropdownVisible(!navigationView.isDropdownVisible)
    }

    private fun showDropdownAnimated() {
        navigationView.showDropdownAnimated()
        overlay.showAnimated()
        // The listener is called on every show, even when the dropdown was already visible.
        onToolbarActionListener?.onNavigationDropdownVisibilityChanged(true)
    }

    private fun hideDropdownAnimated() {
        navigationView.hideDropdownAnimated()
        overlay.hideAnimated()
        onToolbarActionListener?.onNavigationDropdownVisibilityChanged(false)
    }

    private fun onListViewItemClicked(view: View) {
        // The tag must hold a NavigationItem or this cast throws. The listener is told before the
        // current item is updated.
        val item = view.tag as NavigationItem
        showInFileList(item)
        navigationView.currentNavigationItem = item
        // The switch above may have closed the dropdown already, so it is closed, not toggled.
        setIsDropdownVisible(false)
    }

    private fun showInFileList(item: NavigationItem) {
        // Any NavigationItem outside these five classes throws. If no listener is set, nothing
        // happens.
        when (item) {
            is Root -> onToolbarActionListener?.showRootFolder()
            is Dropbox -> onToolbarActionListener?.showDropboxFolder()
            is GoogleDrive -> onToolbarActionListener?.showGoogleDriveFolder()
            is SharedWithMe -> onToolbarActionListener?.showSharedWithMeFolder()
            is Shared -> onToolbarActionListener?.showSharedFragment()
            else -> throw IllegalStateException()
        }
    }

    /**
     * Each entry pairs a title string with an icon.
     */
    class Root : NavigationItem(R.string.files_tab_navigation_home, R.drawable.ic_home_wrapper)
    class Dropbox : NavigationItem(R.string.files_tab_navigation_dropbox, R.drawable.ic_dropbox_wrapper)
    class GoogleDrive : NavigationItem(R.string.files_tab_navigation_google_drive, R.drawable.ic_google_drive_wrapper)
    class SharedWithMe : NavigationItem(R.string.filelist_shared_with_me_folder, R.drawable.ic_shared_wrapper)
    class Shared : NavigationItem(R.string.filelist_shared_folder, R.drawable.ic_share_white)
}
