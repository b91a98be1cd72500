/*
 * Saves shared links fetched from the server into the local database through LocalFilesDataSource
 * and returns RxJava Singles that chain each insert and then read the stored link back. The
 * insert-or-update entry points first check whether the link URL is already stored. If it is, only
 * its scan time is refreshed; otherwise a link row owned by the current user is created, with
 * metadata or file rows attached. For file links the order is: insert the link, look up its id,
 * insert the main file under that id, then insert related files and join them to the main file.
 */
package net.bririvex.nomad.sharedlinks.data

import androidx.room.EmptyResultSetException

import io.reactivex.Single
import io.reactivex.schedulers.Schedulers

import net.bririvex.nomad.data.api.retrofit.models.FileAsset
import net.bririvex.nomad.data.api.retrofit.models.sharedlink.LinkSummary
import net.bririvex.nomad.data.api.retrofit.models.sharedlink.SharedLinkFile
import net.bririvex.nomad.data.api.retrofit.models.sharedlink.SharedLinkFolder
import net.bririvex.nomad.data.fileinfo.buildSharedByInfoForFolder
import net.bririvex.nomad.database.LocalFilesDataSource
import net.bririvex.nomad.database.entities.SharedLink
import net.bririvex.nomad.sharedlinks.SharedLinkType
import net.bririvex.nomad.sharedlinks.composeLocalPresentationPath
import net.bririvex.nomad.thumbnails.ThumbnailUtils
import net.bririvex.utils.extensions.composeSharedLinkAssetLocalPath
import net.bririvex.utils.extensions.composeSharedLinkAssetDatabaseName
import net.bririvex.utils.extensions.shouldAddRelatedFileToDatabase

class SharedLinkLocalDataComponent(private val localDataSource: LocalFilesDataSource) {

    fun insertSharedLinkFileInDatabase(sharedLink: SharedLinkFile): Single<SharedLink> {
        val asset = sharedLink.asset
        // Uses fullSize unless it is zero, otherwise size: fullSize 0 and size 2048 stores 2048.
        val size = if (asset.fullSize != 0L) asset.fullSize else asset.size
        // The link row has to exist before its id can be looked up and put on the file row; the
        // last step returns the stored link rather than the file id.
        return insertSharedLink(sharedLink.link, SharedLinkType.FILE, size = size)
                .flatMap { localDataSource.getSharedLinkId(sharedLink.link) }
                .flatMap { id -> insertFileFromSharedLinkToDatabase(id, asset, sharedLink.owner) }
                .flatMap { localDataSource.getSharedLink(sharedLink.link) }
    }

    /**
     * Stores one asset of a shared folder as a shared file tied to the folder's link URL instead
     * of a link id, and emits the Long returned by insertSharedFileAsync.
     */
    fun insertFilesFromSharedLinkFolderToDatabase(sharedLinkFolder: SharedLinkFolder,
                                                  fileAsset: FileAsset): Single<Long> {
        val localPath = fileAsset.composeSharedLinkAssetLocalPath()
        val sharedByInfo = buildSharedByInfoForFolder(sharedLinkFolder)
        val thumbPath = ThumbnailUtils.createInternalThumbnailPath(localPath, fileAsset.name)
        val databaseName = fileAsset.composeSharedLinkAssetDatabaseName()
        return localDataSource.insertSharedFileAsync(fileAsset.prefix,
                databaseName,
                fileAsset.serverLastModified.time,
                sharedByInfo,
                fileAsset.storageType,
                thumbPath,
                fileAsset.name,
                sharedLinkFolder.link)
    }

    fun insertOrUpdatePresentation(linkUrl: String,
                                   linkSummary: LinkSummary): Single<SharedLink> {
        // From here on the existence result, the branch and the insert or update run on the io
        // scheduler.
        return isLinkAdded(linkUrl)
                .observeOn(Schedulers.io())
                .map { isAdded -> Pair(isAdded, linkSummary) }
                .flatMap { (isAdded, summary) ->
                    if (isAdded) {
                        // A presentation that is already stored only gets a new scan time; the
                        // summary title is not written again.
                        updateDateScannedOnReAdd(linkUrl)
                    } else {
                        addPresentationInDatabase(linkUrl, summary.title)
                    }
                }
    }

    fun insertOrUpdateSharedLink(sharedLink: net.bririvex.nomad.data.api.retrofit.models.sharedlink.SharedLink): Single<SharedLink> {
        // Nothing switches threads here, so the branch runs on whatever thread the existence check
        // emits on.
        return isLinkAdded(sharedLink.link)
                .map { isAdded -> Pair(isAdded, sharedLink) }
                .flatMap { (isAdded, link) ->
                    return@flatMap if (isAdded) {
                        updateDateScannedOnReAdd(link.link)
                    } else {
                        addSharedLinkInDatabase(link)
                    }
                }
    }

    fun insertSharedLinkFolderInDatabase(sharedLink: SharedLinkFolder):
            Single<SharedLink> {
        // Folder metadata is created from the asset name first, and its id becomes the link's
        // metadataId.
        return localDataSource
                .addMetadataForFolder(sharedLink.asset.name)
                .flatMap {
                    // The insert result is swapped for the folder so the next step can read the
                    // link back by its URL.
                    insertSharedLink(sharedLink.link, SharedLinkType.FOLDER, it)
                            .map { sharedLink }
                }
                .flatMap { localDataSource.getSharedLink(sharedLink.link) }
    }

    fun insertFileFromSharedLinkToDatabase(sharedLinkId: Long,
                                           fileAsset: FileAsset,
                                           owner: String): Single<Long> {
        val dbName = fileAsset.composeSharedLinkAssetDatabaseName()
        val localPath = fileAsset.composeSharedLinkAssetLocalPath()
        val thumbPath = ThumbnailUtils.createInternalThumbnailPath(localPath, fileAsset.name)
        // The main file is stored under its prefix with the shared link id. Its id is then looked
        // up by prefix and database name, so that pair must match the row just inserted.
        return localDataSource.insertFileAsync(owner, fileAsset.prefix,
                dbName, sharedLinkId = sharedLinkId, thumbnailLocalPath = thumbPath,
                fileAsset = fileAsset)
                .flatMap { localDataSource.getFileIdAsync(fileAsset.prefix, dbName) }
                .flatMap { id -> insertRelatedFilesToDatabase(fileAsset, owner, id) }
    }

    /**
     * Writes the current time in milliseconds as the scan date for this URL, then reads the link
     * row back.
     */
    fun updateDateScannedOnReAdd(sharedLinkUrl: String): Single<SharedLink> {
        return localDataSource.updateDateScanned(System.currentTimeMillis(), sharedLinkUrl)
                .flatMap { localDataSource.getSharedLink(sharedLinkUrl) }
    }

    private fun isLinkAdded(linkUrl: String): Single<Boolean> {
        return localDataSource.sharedLinkIsAdded(linkUrl)
    }

    private fun addSharedLinkInDatabase(sharedLink: net.bririvex.nomad.data.api.retrofit.models.sharedlink.SharedLink): Single<SharedLink> {
        // Only file and folder links can be added. Because this runs inside a flatMap, any other
        // subtype throws IllegalStateException and reaches subscribers as an error of the returned
        // Single.
        return when (sharedLink) {
            is SharedLinkFile -> insertSharedLinkFileInDatabase(sharedLink)
            is SharedLinkFolder -> insertSharedLinkFolderInDatabase(sharedLink)
            else -> throw IllegalStateException()
        }
    }

    private fun addPresentationInDatabase(url: String, title: String): Single<SharedLink> {
        // Looking up the id acts as a second existence check: if it succeeds, nothing is created
        // and the link is simply read back.
        return localDataSource.getSharedLinkId(url)
                .subscribeOn(Schedulers.io())
                .onErrorResumeNext { e ->
                    // Only a missing link gets created; other errors are passed on
                    if (e is EmptyResultSetException) {
                        val localPath = composeLocalPresentationPath(url)
                        val thumbPath = ThumbnailUtils.createInternalThumbnailPath(localPath,
                                "NA")
                        localDataSource.addMetadataForFile(title, thumbPath)
                                .subscribeOn(Schedulers.io())
                                .flatMap { id -> insertSharedLink(url, SharedLinkType.PRESENTATION, id) }
                    } else {
                        Single.error(e)
                    }
                }
                .flatMap { localDataSource.getSharedLink(url) }
    }

    /**
     * Each link row gets the current user's id and the insert time in milliseconds. metadataId and
     * size stay null unless passed: file links pass only size, while folders and presentations
     * pass only metadataId.
     */
    private fun insertSharedLink(sharedLink: String, type: SharedLinkType,
                                 metadataId: Long? = null,
                                 size: Long? = null): Single<Long> {
        return localDataSource.getCurrentUserId()
                .flatMap { id ->
                    localDataSource.insertSharedLink(sharedLink, id,
                            System.currentTimeMillis(), type, metadataId, size)
                }
    }

    private fun insertRelatedFilesToDatabase(fileAsset: FileAsset, owner: String,
                                             mainFileId: Long): Single<Long> {
        val relatedToAdd =
                fileAsset.related.filter { fileAsset.shouldAddRelatedFileToDatabase(it) }
        // When no related file qualifies, the main id is emitted without any further database
        // work.
        return if (relatedToAdd.isEmpty()) {
            Single.just(mainFileId)
        } else {
            val relatedOperations = relatedToAdd.map { relatedFileAsset ->
                val dbName = relatedFileAsset.composeSharedLinkAssetDatabaseName()
                // Related files are stored under their name rather than their prefix and without a
                // shared link id. Each one is then looked up by that name and joined to the main
                // file through insertRelatedTo.
                localDataSource.insertFileAsync(owner, relatedFileAsset.name, dbName, fileAsset = relatedFileAsset)
                        .flatMap { localDataSource.getFileIdAsync(relatedFileAsset.name, dbName) }
                        .flatMap { id -> localDataSource.insertRelatedTo(mainFileId, id) }
            }.toTypedArray()
            // Results of the related inserts are ignored; the main file id is emitted
            val observable: (Array<Any>) -> Long = { mainFileId }
            // zipArray subscribes to every related operation and emits only after all of them
            // succeed; if any one fails, the whole Single fails.
            Single.zipArray(observable, *relatedOperations)
        }
    }


}
