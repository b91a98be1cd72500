/*
 * Maps a navigation dropdown item to the storage mode it selects, with one branch per
 * FileListToolbar item type.
 */
package net.bririvex.utils.extensions

import net.bririvex.nomad.filelist.FileListToolbar
import net.bririvex.nomad.main.StorageMode
import net.bririvex.widgets.navigationdropdown.NavigationItem

/**
 * Any other NavigationItem subtype throws IllegalArgumentException, so each new toolbar item needs
 * its own branch here.
 */
fun NavigationItem.toStorageMode(): StorageMode =
    when (this) {
        is FileListToolbar.Root -> StorageMode.HOME
        is FileListToolbar.Dropbox -> StorageMode.DROPBOX
        is FileListToolbar.GoogleDrive -> StorageMode.GOOGLE_DRIVE
        is FileListToolbar.Shared -> StorageMode.SHARED
        is FileListToolbar.SharedWithMe -> StorageMode.SHARED_WITH_ME
        else -> throw java.lang.IllegalArgumentException("Unexpected NavigationItem")
    }
