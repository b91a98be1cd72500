/*
 * Thin wrapper that finds the FileListToolbar inside a given view and forwards setup,
 * re-initialisation, cleanup and storage visibility calls to it. It does nothing when the view or
 * the toolbar is absent.
 */
package net.bririvex.nomad.filelist

import android.view.View
import net.bririvex.nomad.R
import net.bririvex.widgets.navigationdropdown.NavigationItem

class FileListToolbarController(
        private val view: View?,
        private var isNavigationDropdownOpened: Boolean
) {

    /**
     * Looked up again on every access, so it follows whatever the view holds at that moment.
     */
    val toolbar: FileListToolbar?
        get() {
        return view?.findViewById(R.id.toolbar)
    }

    fun setupToolbar(currentPosition: NavigationItem, isOpened: Boolean) {
        toolbar?.setup(currentPosition, isOpened)
    }

    fun reInitToolbar(currentStorage: NavigationItem, isNavigationDropdownOpened: Boolean, listener: OnToolbarActionListener) {
        val toolbar = toolbar

        this.isNavigationDropdownOpened = isNavigationDropdownOpened
        // Setup runs before the listener is assigned, so the visibility callback fired inside
        // setup reaches the listener the toolbar already had.
        toolbar?.setup(currentStorage, isNavigationDropdownOpened)
        toolbar?.onToolbarActionListener = listener
    }

    fun cleanupToolbar(isDetached: Boolean) {
        isNavigationDropdownOpened = false
        val toolbar = toolbar

        // The dropdown is forced closed only for a detached screen, and closing it also notifies
        // the listener.
        if (isDetached && toolbar != null) {
            toolbar.setIsDropdownVisible(false)
        }
    }

    val toolbarStorageNavigationVisibilityAction: (Int) -> Unit = {
        toolbar?.setStorageNavigationVisibility(it)
    }
}
