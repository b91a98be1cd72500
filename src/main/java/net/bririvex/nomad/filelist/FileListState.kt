/*
 * Process-wide singleton holding file-list state that outlives one screen: a one-shot first-run
 * flag, an optional thumbnail cache and the pending sync items.
 */
package net.bririvex.nomad.filelist

import android.graphics.Bitmap

import java.util.Collections

import net.bririvex.nomad.data.download.PendingSyncItem

object FileListState : RecoverableFileListState {

  /**
   * True until it is first read; reading it resets it to false.
   */
  private var firstRun = true

  private var thumbnailsCache: HashMap<String, Bitmap>? = null

  private var fPendingDelete = false

  private var fPendingSyncItems: List<PendingSyncItem>? = mutableListOf()
  override var isFirstRun: Boolean
    get() {
      val isRun = firstRun
      if (firstRun) {
        firstRun = false
      }
      return isRun
    }
    set(value) {
      firstRun = value
    }

  override fun getThumbnailsCache(): HashMap<String, Bitmap>? {
    return thumbnailsCache
  }

  override fun setThumbnailsCache(thumbnailsCache: HashMap<String, Bitmap>?) {
    this.thumbnailsCache = thumbnailsCache
  }

  /**
   * Leaves the thumbnail cache and the pending-delete flag untouched.
   */
  fun clear() {
    isFirstRun = true
    fPendingSyncItems = mutableListOf()
  }

  /**
   * A null list is returned as empty.
   */
  override fun getPendingSyncItems(): List<PendingSyncItem> = fPendingSyncItems ?: Collections.emptyList<PendingSyncItem>()

  override fun setPendingSyncItems(pendingSyncItems: List<PendingSyncItem>) {
    fPendingSyncItems = pendingSyncItems
  }
}
