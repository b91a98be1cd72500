/*
 * Supplies default thumbnail loading to any implementer that provides a ThumbnailManager and a map
 * from file path to the last server modification time seen. handleFileThumbnail shows a
 * placeholder, then prefers a thumbnail already present at the queue thumbnail path. Otherwise it
 * loads the resolved thumbnail path, first evicting the cached copy when the server reports a
 * newer modification time. Both routes end in loadFileThumbnail, which decides whether an internal
 * save path is handed to the manager.
 */
package net.bririvex.nomad.thumbnails

import android.net.Uri
import android.text.TextUtils
import android.widget.ImageView

import java.io.File
import java.util.Date
import net.bririvex.nomad.thumbnails.ThumbnailUtils.createInternalThumbnailPath
import net.bririvex.nomad.thumbnails.ThumbnailUtils.createNoMediaFile
import net.bririvex.nomad.thumbnails.ThumbnailUtils.createQueueThumbnailPath
import net.bririvex.nomad.thumbnails.ThumbnailUtils.getExternalThumbnailUrl
import net.bririvex.nomad.thumbnails.ThumbnailUtils.getUsedThumbnailPath

interface ThumbnailLoader {
    val thumbnailManager: ThumbnailManager
    val filePathToServerModDate: MutableMap<String, Long>

    fun handleFileThumbnail(
            fileName: String,
            filePath: String,
            thumbnail3d: String? = "",
            thumbnailUrl: String?,
            imageView: ImageView,
            serverModDate: Date? = null,
            isPresentation: Boolean = false
    ) {
        // The placeholder is set first, so the view shows it rather than a previous image while
        // the real thumbnail loads.
        imageView.setImageResource(ThumbnailManager.getPlaceholderId(fileName, isPresentation))
        imageView.scaleType = ImageView.ScaleType.CENTER_INSIDE

        // A local queue thumbnail takes precedence and skips the modification-date bookkeeping
        // entirely.
        val queueThumbnailPath = createQueueThumbnailPath(filePath, fileName)
        if (File(queueThumbnailPath).exists()) {
            val filePathUri = "file://$queueThumbnailPath"
            loadFileThumbnail(fileName, filePath, thumbnail3d, thumbnailUrl, imageView, filePathUri, isPresentation)
        } else {
            val usedThumbnailPath = getUsedThumbnailPath(fileName, filePath, thumbnail3d, thumbnailUrl)
            val cachedModificationTime = filePathToServerModDate[filePath]
            // A null serverModDate counts as 0, which never exceeds a cached non-negative time, so
            // it cannot trigger a redownload.
            val currentModificationTime = serverModDate?.time ?: 0L

                usedThumbnailPath?.let {
                    // Example: a cached 1000 and a server 2000 evicts, reloads and stores 2000. A
                    // path with no cached entry loads normally and records its time. If no
                    // thumbnail path resolves, only the placeholder remains.
                    if (cachedModificationTime != null && currentModificationTime > cachedModificationTime) {
                        forceThumbnailRedownload(fileName, filePath, thumbnail3d, thumbnailUrl, usedThumbnailPath, imageView, currentModificationTime, isPresentation)
                    } else {
                        loadFileThumbnail(fileName, filePath, thumbnail3d, thumbnailUrl, imageView, usedThumbnailPath, isPresentation)

                        createNoMediaFile(createInternalThumbnailPath(filePath, fileName))

                        filePathToServerModDate[filePath] = currentModificationTime
                    }
                }
        }
    }

    private fun forceThumbnailRedownload(
            fileName: String,
            filePath: String,
            thumbnail3d: String?,
            thumbnailUrl: String?,
            usedThumbnailPath: String,
            imageView: ImageView,
            currentTime: Long,
            isPresentation: Boolean
    ) {
        // The cached copy is removed before loading, so the new load is not satisfied from it.
        thumbnailManager.removeThumbnailFromCache(usedThumbnailPath, fileName)

        loadFileThumbnail(fileName, filePath, thumbnail3d, thumbnailUrl, imageView, usedThumbnailPath, isPresentation)

        filePathToServerModDate[filePath] = currentTime
    }


    private fun loadFileThumbnail(
            fileName: String,
            filePath: String,
            thumbnail3d: String?,
            thumbnailUrl: String?,
            imageView: ImageView,
            usedThumbnailPath: String,
            isPresentation: Boolean
    ) {

        val usedThumbnailUri = Uri.parse(usedThumbnailPath)
        // A non-null thumbnail3d, including the empty-string default, goes through
        // getExternalThumbnailUrl; only an explicit null uses thumbnailUrl directly.
        val externalThumbnailUrl = if (thumbnail3d != null) {
            getExternalThumbnailUrl(
                    fileName,
                    thumbnail3d,
                    thumbnailUrl
            )
        } else {
            thumbnailUrl
        }
        // An internal path is supplied only when an external URL exists; otherwise null is passed.
        val internalThumbnailPath = if (!TextUtils.isEmpty(externalThumbnailUrl)) {
            createInternalThumbnailPath(filePath, fileName)
        } else null

        // figure out if we need to save the thumbnail in the cache
        thumbnailManager.loadThumbnail(imageView, usedThumbnailUri, fileName, ThumbnailManager.getPlaceholderId(fileName, isPresentation), internalThumbnailPath)
    }

}
