package net.bririvex.nomad.filelist

import android.graphics.Bitmap
import net.bririvex.nomad.data.download.PendingSyncItem
import java.util.HashMap

/**
 * Thumbnails are cached by string key in a mutable java.util.HashMap.
 */
interface RecoverableFileListState {
    var pendingSyncItems: List<PendingSyncItem>
    var thumbnailsCache: HashMap<String, Bitmap>
    var isFirstRun: Boolean
}
