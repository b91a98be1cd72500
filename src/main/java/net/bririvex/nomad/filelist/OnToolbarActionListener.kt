/*
 * Callbacks from FileListToolbar: one for each navigation destination, plus a dropdown visibility
 * notice.
 */
package net.bririvex.nomad.filelist

interface OnToolbarActionListener {
    fun showRootFolder()
    fun showDropboxFolder()
    fun showGoogleDriveFolder()
    fun showSharedWithMeFolder()
    fun showSharedFragment()
    fun onNavigationDropdownVisibilityChanged(isVisible: Boolean)
}
