/*
 * State a file list can save and restore: pending sync items, an optional thumbnail cache keyed by
 * string, and a first-run flag.
 */
package net.bririvex.nomad.filelist

import android.graphics.Bitmap
import net.bririvex.nomad.data.download.PendingSyncItem
import java.util.HashMap

interface RecoverableFileListState {
    fun getPendingSyncItems(): List<PendingSyncItem>
    fun setPendingSyncItems(pendingSyncItems: List<PendingSyncItem>)
    /**
     * A null result means there is no cache to restore.
     */
    fun getThumbnailsCache(): HashMap<String, Bitmap>?
    fun setThumbnailsCache(thumbnailsCache: HashMap<String, Bitmap>?)
    var isFirstRun: Boolean
}
