/*
 * Builds the "shared with me" listings: files shared directly with the user, shared links (file,
 * folder and presentation) and the contents of shared folders. It picks a remote or a local path
 * through `NetworkState.isOnline()`. Remote results are written into the local database as they
 * arrive, so the offline path can rebuild the same lists later. An in-memory list of `FileAsset`s
 * is cleared by the root listing and filled by every listing path. The lookup methods read only
 * that list, so they find nothing until a listing has loaded. The deletion chains remove a shared
 * link's files, their related files, thumbnails, metadata and rows, as well as local files the
 * server no longer shares.
 */
package net.bririvex.nomad.sharedwithme.data.source

import android.content.Context
import io.reactivex.Flowable
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.BiFunction
import io.reactivex.functions.Function3
import io.reactivex.schedulers.Schedulers
import java.util.Date
import kotlin.TypeCastException
import net.bririvex.genericutils.connectivity.NetworkState
import net.bririvex.genericutils.extractOwnerFromResourceUri
import net.bririvex.genericutils.extractStorageTypeFromResourceUri
import net.bririvex.genericutils.getFirstPathComponent
import net.bririvex.genericutils.removeLastPathComponent
import net.bririvex.genericutils.trimEndingPathSeparator
import net.bririvex.nomad.data.api.Errors
import net.bririvex.nomad.data.api.retrofit.models.FileAsset
import net.bririvex.nomad.data.api.retrofit.models.FolderAsset
import net.bririvex.nomad.data.api.retrofit.models.mount.MountingResponse
import net.bririvex.nomad.data.api.retrofit.models.sharedlink.LinkSummary
import net.bririvex.nomad.data.api.retrofit.models.sharedlink.SharedLink
import net.bririvex.nomad.data.api.retrofit.models.sharedlink.SharedLinkFile
import net.bririvex.nomad.data.api.retrofit.models.sharedlink.SharedLinkFolder
import net.bririvex.nomad.data.fileinfo.SharedByInfo
import net.bririvex.nomad.data.fileinfo.buildSharedByInfoForFolder
import net.bririvex.nomad.data.fileinfo.buildSharedByInfoForSharedAsset
import net.bririvex.nomad.database.LocalFilesDataSource
import net.bririvex.nomad.database.entities.Metadata
import net.bririvex.nomad.database.entities.NomadFile
import net.bririvex.nomad.database.entities.User
import net.bririvex.nomad.database.entities.SharedLink as SharedLinkEntity
import net.bririvex.nomad.session.Session
import net.bririvex.nomad.sharedlinks.SharedLinkType
import net.bririvex.nomad.sharedlinks.SyntheticPresentationLink
import net.bririvex.nomad.sharedlinks.composeSharedLinkFolder
import net.bririvex.nomad.sharedlinks.composeSyntheticPresentationLink
import net.bririvex.nomad.sharedlinks.data.SharedLinkLocalDataComponent
import net.bririvex.nomad.sharedlinks.data.SharedLinkRemoteDataComponent
import net.bririvex.nomad.sharedlinks.getLinkTypeFromDbRepresentation
import net.bririvex.nomad.sharedlinks.toSharedLinkFile
import net.bririvex.nomad.sharedwithme.SharedWithMeException
import net.bririvex.nomad.sharedwithme.data.SharedLinkNewVersionComponent
import net.bririvex.nomad.sharedwithme.data.UISharedWithMeModel
import net.bririvex.nomad.sharedwithme.data.model.SharedWithMeAsset
import net.bririvex.nomad.sharedwithme.data.model.SharedWithMeFolder
import net.bririvex.nomad.sharedwithme.data.toUIModel
import net.bririvex.utils.FileType
import net.bririvex.utils.LocalPathParser
import net.bririvex.utils.NomadConstants
import net.bririvex.utils.NomadLogger
import net.bririvex.utils.Paths
import net.bririvex.utils.deleteFileAndParentEmptyFolders
import net.bririvex.utils.extensions.composeSharedLinkAssetDatabaseName
import net.bririvex.utils.extensions.composeSharedLinkAssetLocalPath
import net.bririvex.utils.extensions.getLocalFilePath
import net.bririvex.utils.extensions.localPath
import net.bririvex.utils.extensions.isValid
import net.bririvex.utils.extensions.shouldAddRelatedFileToDatabase
import net.bririvex.utils.extensions.toFolderAsset
import net.bririvex.utils.extensions.toUIModel as toSharedLinkUIModel
import net.bririvex.utils.Paths.isDownloadUrlForSharedLink

/**
 * Implements `SharedWithMeDataSource`. One instance owns the file cache below, and its two
 * shared-link components reuse this instance's local and remote sources, so all of them read and
 * write the same database.
 */
class SharedWithMeRepository(val context: Context) : SharedWithMeDataSource {

    /**
     * Handed to `SharedLinkLocalDataComponent` below, so rows written by that component are the
     * same ones this class queries and deletes.
     */
    override val localDataSource = LocalFilesDataSource(context)

    private val remoteDataSource = RemoteSharedWithMeDataSource()

    /**
     * Plain mutable list with no synchronization, filled from several Rx threads. Entries are
     * appended without a duplicate check, so the same `resourceUri` can appear more than once.
     * Lookups take the first match.
     */
    private val cachedSharedWithMeFiles = mutableListOf<FileAsset>()

    /**
     * Used to compare local shared-link files with the server copy, both for newer versions and
     * for files missing from a server folder.
     */
    private val linkNewVersionComponent =
        SharedLinkNewVersionComponent()

    private val sharedLinkLocalDataComponent =
        SharedLinkLocalDataComponent(localDataSource)

    private val sharedLinkRemoteDataComponent =
        SharedLinkRemoteDataComponent(remoteDataSource)

    /**
     * Zips two streams: directly shared root assets mapped to UI models, and every root shared
     * link converted to a UI model and collected into one list. Files come before links in the
     * result. For example, 2 shared files and 1 link give a list of 3. If either stream fails, the
     * whole `Single` fails.
     */
    override fun getRootSharedWithMeModels(): Single<List<UISharedWithMeModel>> {
        // Runs when the method is called, not when the `Single` is subscribed. The cache is then
        // rebuilt by the side effects of `getRootSharedWithMeAssets` and `getRootSharedLinks`.
        cachedSharedWithMeFiles.clear()
        return getRootSharedWithMeAssets()
            .map { sharedWithMeAssets ->
                sharedWithMeAssets.map { sharedWithMeAsset ->
                    sharedWithMeAsset.toUIModel(
                        isDownloaded = isAssetDownloaded(sharedWithMeAsset.asset),
                        isInRoot = true
                    )
                }
            }
            .zipWith(
                getRootSharedLinks()
                    .flatMapSingle { sharedLink ->
                        convertLinkAssetToUIModel(sharedLink)
                    }
                    .collectInto(mutableListOf<UISharedWithMeModel>()) { list, model ->
                        list.add(model)
                    },
                BiFunction { files, links ->
                    files + links
                }
            )
    }

    override fun getSharedWithMeModelsForFolder(
        folderPath: String, folderUri: String
    ): Observable<List<UISharedWithMeModel>> {
        // Connectivity is checked once, when the method is called. A change while the chain runs
        // does not switch paths.
        return if (NetworkState.isOnline()) {
            getRemoteSharedWithMeModelsFromFolder(folderUri)
        } else {
            getLocalSharedWithMeModelsFromFolder(folderUri, folderPath)
        }
    }

    /**
     * Each emitted version replaces the cached entry with the same `resourceUri`. An asset that is
     * not already cached is not added.
     */
    override fun getLatestAssetVersion(resourceUri: String): Observable<FileAsset> {
        return remoteDataSource.getLatestAssetVersion(resourceUri).doOnNext { fileAsset ->
            updateAssetInCache(fileAsset)
        }
    }

    /**
     * File links are also appended to the in-memory cache. Folder links only get a database row.
     * Any other subtype throws at call time rather than as an error inside the `Single`.
     */
    override fun addSharedLinkInCacheAndDatabase(sharedLink: SharedLink): Single<SharedLinkEntity> =
        when (sharedLink) {
            is SharedLinkFile -> addSharedFileLinkInCacheAndDatabase(sharedLink)
            is SharedLinkFolder -> sharedLinkLocalDataComponent
                .insertSharedLinkFolderInDatabase(sharedLink)
            else -> throw TypeCastException()
        }

    /**
     * Caches the folder's files at once and builds the insert `Single`s eagerly, without
     * subscribing to them. It then stores the link owner and the current user, runs every insert,
     * and only after that builds the UI models. Because of this order, `isAssetDownloaded` sees
     * the freshly inserted rows.
     */
    override fun onSharedLinkFolderLoaded(
        sharedLinkFolder: SharedLinkFolder
    ): Single<List<UISharedWithMeModel>> {
        addFileAssetsToCache(sharedLinkFolder.asset.files)
        val fileAndFoldersDatabaseInserts =
            collectFilesAndFoldersDatabaseInserts(sharedLinkFolder)
        return localDataSource.addUsersToDatabase(
            listOf(
                User(
                    -1,
                    sharedLinkFolder.owner,
                    sharedLinkFolder.ownerEmail,
                    sharedLinkFolder.ownerName
                ),
                User(
                    -1,
                    Session.requireUser().login
                )
            )
        ).subscribeOn(Schedulers.io())
            .flatMap {
                // `Single.zipArray` with no sources signals an error instead of emitting, so an
                // empty folder returns an empty list directly.
                if (fileAndFoldersDatabaseInserts.isEmpty()) {
                    Single.just(emptyList<UISharedWithMeModel>())
                } else {
                    // The insert results are ignored. The zipper only waits for all of them and
                    // then builds the models from `sharedLinkFolder`.
                    Single.zipArray({
                        filesAndFoldersAsUIModels(sharedLinkFolder)
                    }, *fileAndFoldersDatabaseInserts)
                }
            }
    }

    override fun getSampleFilesLink(): Single<SharedLinkFolder> =
        remoteDataSource.getSampleFiles()

    override fun getDateScannedForLink(
        link: String,
        owner: String
    ): Single<Long> =
        localDataSource.getSharedLinkDateScanned(link, owner)

    /**
     * All three checks must pass: the file exists on disk, the database marks it as local, and the
     * stored server-modified date equals the asset's. When `assetLocalPath` is given (shared-link
     * files), the database key is the asset prefix plus the composed shared-link name. Otherwise
     * it is the derived local path plus the asset name. Invalid assets are never reported as
     * downloaded.
     */
    override fun isAssetDownloaded(asset: FileAsset, assetLocalPath: String?): Boolean {
        if (!asset.isValid) return false
        val localPath = assetLocalPath
            ?: asset.getLocalFilePath()
        val hasLocalPath = assetLocalPath != null
        val query = if (hasLocalPath) asset.prefix else localPath
        val databaseName = if (hasLocalPath) {
            asset.composeSharedLinkAssetDatabaseName()
        } else {
            asset.name
        }
        val localFile = localDataSource.isFileLocal(query, databaseName)
        // Compares the asset's `serverLastModified` with the stored value using `==`, that is
        // `equals`. A newer server version therefore makes the asset count as not downloaded.
        val versionIsUpToDate = asset.serverLastModified ==
                localDataSource.getServerLastModifiedOrDefault(query, databaseName)
        return java.io.File(localPath).exists() && localFile && versionIsUpToDate
    }

    /**
     * Uses `first`, so it throws `NoSuchElementException` when no cached asset has this
     * `resourceUri`. Callers depend on a listing having cached it first.
     */
    override fun getCachedFileAssetWithResourceUri(resourceUri: String): FileAsset =
        cachedSharedWithMeFiles.first { it.resourceUri == resourceUri }

    /**
     * Replaces only the first entry whose `resourceUri` matches. A missing asset is left out
     * rather than inserted; `addOrUpdateFileAssetInCache` handles that case.
     */
    override fun updateAssetInCache(fileAsset: FileAsset) {
        val indexOfOutdatedAsset = cachedSharedWithMeFiles.indexOfFirst { asset ->
            asset.resourceUri == fileAsset.resourceUri
        }
        if (indexOfOutdatedAsset != -1) {
            cachedSharedWithMeFiles[indexOfOutdatedAsset] = fileAsset
        }
    }

    override fun removeAssetFromCache(resourceUri: String) {
        // Removes every entry with this `resourceUri`, including duplicates added by repeated
        // listings.
        cachedSharedWithMeFiles.removeAll { asset -> asset.resourceUri == resourceUri }
    }

    /**
     * Stores the downloaded file's name and on-disk last-modified time for the asset. It then
     * processes the asset's related files the same way and emits the count from that related-files
     * step. Subscribed on a new thread.
     */
    override fun updateDownloadedAssetInCache(
        fileAsset: FileAsset,
        fileLocalPath: String
    ): Single<Int> {
        val file = java.io.File(fileLocalPath)
        return localDataSource.updateFileAsync(
            fileAsset,
            file.name,
            file.lastModified()
        ).flatMap {
            updateRelatedFilesInDatabase(fileAsset, fileLocalPath)
        }.subscribeOn(Schedulers.newThread())
    }

    override fun isAssetWithPathInCache(storage: String, path: String): Boolean {
        // Matches on the joined string. For example, storage `"s3"` and path `"docs/a.pdf"` match
        // an asset with `storageType` `"s3"` and `prefix` `"docs/a.pdf"`.
        return cachedSharedWithMeFiles.any { asset ->
            "$storage/$path" == "${asset.storageType}/${asset.prefix}"
        }
    }

    override fun getSharedByInfoForAsset(fileAsset: FileAsset): SharedByInfo? {
        return localDataSource.getSharedByInfoForFile(
            fileAsset.getLocalFilePath()
        )
    }

    /**
     * Shared-link local paths have their own layout. They are compared only against cached assets
     * whose download URL belongs to a shared link, using the composed shared-link path. Other
     * paths are compared with `getLocalFilePath()`. Returns null when nothing matches.
     */
    override fun getFileAssetByLocalPath(localPath: String): FileAsset? =
        if (Paths.isLocalPathForLink(localPath)) {
            cachedSharedWithMeFiles.filter { cachedFile ->
                cachedFile.downloadUrl.isDownloadUrlForSharedLink()
            }.firstOrNull { sharedLinkFile ->
                sharedLinkFile.composeSharedLinkAssetLocalPath() == localPath
            }
        } else {
            cachedSharedWithMeFiles.firstOrNull { file ->
                file.getLocalFilePath() == localPath
            }
        }

    override fun getSharedLinkToHasNewerVersion(
        resourceUri: String,
        path: String
    ): Single<Pair<SharedLink, Boolean>> {
        // Turns the resource URI into a link URL and drops any nested-item suffix, which leaves
        // the root link URL under which the link row is stored.
        val linkUrl = Paths.dropSharedLinkSuffixForNestedItem(
            Paths.convertSharedLinkResourceUriToLinkUrl(resourceUri)
        )
        // Online, the server copy is fetched and compared; offline, the answer is built from the
        // database and always carries `false`.
        return if (NetworkState.isOnline()) {
            getSharedLinkToHasNewerVersionForOnline(linkUrl, resourceUri)
        } else {
            getSharedLinkToHasNewerVersionForOffline(resourceUri, linkUrl, path)
        }
    }

    /**
     * Deletes every file of the link (each with its related files, disk copy, thumbnail and
     * metadata) and then the link row. `concatWith` makes the row deletion start only after the
     * file deletions complete. `toList` waits for both before the link entity is emitted.
     */
    override fun deleteSharedLinkFile(
        fileResourceUri: String
    ): Single<SharedLinkEntity> {
        val linkUrl = Paths.dropSharedLinkSuffixForNestedItem(
            Paths.convertSharedLinkResourceUriToLinkUrl(fileResourceUri)
        )
        return localDataSource.getSharedLink(linkUrl).flatMap { sharedLinkEntity ->
            deleteAllFilesForSharedLink(sharedLinkEntity).concatWith(
                deleteSharedLink(sharedLinkEntity)
            ).toList().map { sharedLinkEntity }
        }
    }

    /**
     * Unlike the file-link variant, the URL is not stripped of a nested-item suffix. The folder
     * link's files and its metadata row are deleted. Failures are logged with both the link URL
     * and the resource URI and then passed on.
     */
    override fun deleteSharedLinkFolder(folderResourceUri: String): Single<SharedLinkEntity> {
        val linkUrl = Paths.convertSharedLinkResourceUriToLinkUrl(folderResourceUri)
        return localDataSource.getSharedLink(linkUrl)
            .flatMap { sharedLinkEntity ->
                deleteFilesFromSharedLinkFolder(sharedLinkEntity)
            }.doOnError { e ->
                NomadLogger.logError(
                    "sharedLink",
                    "An error while deleting the shared link: $linkUrl" +
                            " to folder with resourceUri: $folderResourceUri occurred.",
                    e
                )
            }
    }

    /**
     * Only a scanned link gets its scan date refreshed; otherwise the stored entity is returned
     * unchanged.
     */
    override fun updateSharedLinkDateIfScanned(
        sharedLinkUrl: String, wasScanned: Boolean
    ): Single<SharedLinkEntity> =
        if (wasScanned) {
            updateSharedLinkDateScanned(sharedLinkUrl)
        } else {
            localDataSource.getSharedLink(sharedLinkUrl)
        }

    override fun addOrUpdateFileAssetInCache(fileAsset: FileAsset) {
        // The existence check uses storage and prefix, while `updateAssetInCache` matches by
        // `resourceUri`.
        if (isAssetWithPathInCache(fileAsset.storageType, fileAsset.prefix)) {
            updateAssetInCache(fileAsset)
        } else {
            addFileAssetsToCache(listOf(fileAsset))
        }
    }

    override fun mountFolder(
        folderResourceUri: String, action: String
    ): Flowable<MountingResponse> {
        // Network work runs on the computation scheduler, and results are delivered on the Android
        // main thread, so subscribers may touch the UI.
        return remoteDataSource.mountFolder(folderResourceUri, action)
            .subscribeOn(Schedulers.computation())
            .observeOn(AndroidSchedulers.mainThread())
    }

    override fun getAllLocalFilesFromLinks(): Single<List<SharedLinkEntity>> =
        localDataSource.getAllLocalSharedLinksForCurrentUser()

    override fun getLinkSummary(linkUrl: String) = sharedLinkRemoteDataComponent.getLinkSummary(linkUrl)

    override fun insertOrUpdatePresentation(
        linkUrl: String,
        linkSummary: LinkSummary
    ) = sharedLinkLocalDataComponent.insertOrUpdatePresentation(linkUrl, linkSummary)

    override fun requestSharedLink(sharedLinkUrl: String): Single<SharedLink> =
        sharedLinkRemoteDataComponent.getSharedLink(sharedLinkUrl)

    override fun updateSharedLinkDateScanned(
        sharedLinkUrl: String
    ) = sharedLinkLocalDataComponent
        .updateDateScannedOnReAdd(sharedLinkUrl)

    /**
     * Online, every shared link of the user is listed; offline, only those with local files. Each
     * entity becomes a link model. File links have their asset cached as they pass, so later
     * lookups by path or URI find them.
     */
    private fun getRootSharedLinks(): Observable<SharedLink> =
        if (NetworkState.isOnline()) {
            localDataSource.getAllSharedLinksForCurrentUser()
        } else {
            localDataSource.getAllLocalSharedLinksForCurrentUser()
        }.flattenAsObservable { it }
            .flatMapSingle { sharedLinkEntity ->
                composeLinkModelFromLocalData(sharedLinkEntity)
            }
            .doOnNext { link ->
                if (link is SharedLinkFile) {
                    addFileAssetsToCache(listOf(link.asset))
                }
            }
            .observeOn(Schedulers.io())
            .subscribeOn(Schedulers.io())

    /**
     * The stored type string picks the builder. Folder and presentation links need a non-null
     * `metadataId` (`!!` throws otherwise). An `UNKNOWN` type throws at once.
     */
    private fun composeLinkModelFromLocalData(
        sharedLinkEntity: SharedLinkEntity
    ): Single<out SharedLink> =
        when (getLinkTypeFromDbRepresentation(sharedLinkEntity.type)) {
            SharedLinkType.FILE -> {
                composeFileLinkModelFromLocalData(sharedLinkEntity)
            }
            SharedLinkType.PRESENTATION -> {
                composeSyntheticPresentationLinkModelFromLocalData(sharedLinkEntity)
            }
            SharedLinkType.FOLDER -> {
                composeFolderLinkModelFromLocalData(
                    sharedLinkEntity.metadataId!!,
                    sharedLinkEntity
                )
            }
            SharedLinkType.UNKNOWN -> {
                throw IllegalStateException("Unknown links shouldn't have been added to database!")
            }
        }

    private fun composeSyntheticPresentationLinkModelFromLocalData(
        sharedLinkEntity: SharedLinkEntity
    ): Single<SyntheticPresentationLink> = localDataSource
        .getMetadata(sharedLinkEntity.metadataId!!)
        .subscribeOn(Schedulers.io())
        .map { metadata ->
            composeSyntheticPresentationLink(sharedLinkEntity, metadata)
        }

    /**
     * The folder's display name comes from its metadata row, not from the link entity.
     */
    private fun composeFolderLinkModelFromLocalData(
        metadataId: Long,
        sharedLinkEntity: SharedLinkEntity
    ): Single<SharedLinkFolder> = localDataSource
        .getMetadata(metadataId)
        .map { metadata ->
            composeSharedLinkFolder(sharedLinkEntity, metadata.name)
        }

    /**
     * Files get their composed shared-link local path and a downloaded flag. Subfolders carry no
     * download state. Files are listed before folders.
     */
    private fun filesAndFoldersAsUIModels(
        sharedLinkFolder: SharedLinkFolder
    ): List<UISharedWithMeModel> {
        val uiFiles = sharedLinkFolder.asset.files.map { fileAsset ->
            val assetLocalPath = fileAsset.composeSharedLinkAssetLocalPath()
            fileAsset.toUIModel(
                isDownloaded = isAssetDownloaded(fileAsset, assetLocalPath),
                localFilePath = assetLocalPath,
                isInRoot = false
            )
        }
        val uiFolders = sharedLinkFolder.asset.subFolders.map { folder ->
            folder.toUIModel(isInRoot = false)
        }
        return uiFiles + uiFolders
    }

    private fun collectFilesAndFoldersDatabaseInserts(
        sharedLinkFolder: SharedLinkFolder
    ): Array<Single<Long>> {
        // Invalid file assets are skipped, so they get no database row.
        val fileDatabaseInserts = sharedLinkFolder.asset.files.filter { fileAsset ->
            fileAsset.isValid
        }.map { fileAsset ->
            sharedLinkLocalDataComponent.insertFilesFromSharedLinkFolderToDatabase(
                sharedLinkFolder, fileAsset
            )
        }
        // Each subfolder adds an already-completed `Single`, so the array is non-empty whenever
        // the folder has any content, even without valid files.
        val folderDatabaseInserts =
            sharedLinkFolder.asset.subFolders.map { Single.just(-1L) }
        return fileDatabaseInserts.plus(folderDatabaseInserts).toTypedArray()
    }

    /**
     * True only for an HTTP client error whose code equals `NomadConstants.NOT_FOUND`.
     */
    private fun linkIsNotFound(throwable: Throwable): Boolean {
        return (throwable is Errors.HttpClientErrorException &&
                throwable.code == NomadConstants.NOT_FOUND)
    }

    /**
     * Deletes in this order: related files, the file on disk, the thumbnail, then the metadata
     * row. The main file is removed from disk when this method is called, because
     * `getDeleteFileFromStorageSingle` deletes before returning. The other steps run on
     * subscription.
     */
    private fun deleteNomadFile(nomadFile: NomadFile): Observable<Int> {
        val deleteRelatedObs = getDeleteRelatedObs(nomadFile.id)
        val deleteFileFromStorageSingle = getDeleteFileFromStorageSingle(nomadFile)
        val deleteThumbnailFromStorageSingle =
            deleteThumbnailFromStorage(nomadFile.metadataId)
        val deleteMetadata =
            deleteMetadataFromDatabase(nomadFile.metadataId)
        return deleteRelatedObs.concatWith(deleteFileFromStorageSingle)
            .concatWith(deleteThumbnailFromStorageSingle)
            .concatWith(deleteMetadata)
    }

    /**
     * Deletes all files of the link, waits for them with `toList`, then deletes the link's
     * metadata row (`metadataId` must be non-null) and emits the original entity.
     */
    private fun deleteFilesFromSharedLinkFolder(
        sharedLinkEntity: SharedLinkEntity
    ): Single<SharedLinkEntity> {
        return Single.just(sharedLinkEntity)
            .flatMapObservable { sharedLink -> deleteAllFilesForSharedLink(sharedLink) }
            .toList()
            .flatMap {
                localDataSource.deleteMetadata(sharedLinkEntity.metadataId!!)
            }.map { sharedLinkEntity }
    }

    private fun deleteSharedLink(
        sharedLinkEntity: SharedLinkEntity
    ): Single<Int> {
        return localDataSource.deleteSharedLink(
            sharedLinkEntity.id
        )
    }

    /**
     * Finds the one file of the link at `path`. A lookup failure is logged and then propagates as
     * an error.
     */
    private fun deleteFileWithPathForSharedLink(
        sharedLink: SharedLinkEntity,
        path: String
    ): Observable<Int> {
        return localDataSource.getFileWithSharedLinkIdAndPath(sharedLink.id, path)
            .doOnError {
                NomadLogger.logError(
                    "database",
                    "A file with sharedLinkId: ${sharedLink.id} was not found in the database."
                )
            }.flatMapObservable { nomadFile ->
                deleteNomadFile(nomadFile)
            }
    }

    /**
     * `flatMap` subscribes to each file's deletion chain as it arrives, so deletions of different
     * files may interleave.
     */
    private fun deleteAllFilesForSharedLink(
        sharedLink: SharedLinkEntity
    ): Observable<Int> {
        return localDataSource.getFilesWithSharedLinkId(sharedLink.id)
            .doOnError {
                NomadLogger.logError(
                    "database",
                    "A file with sharedLinkId: ${sharedLink.id} was not found in the database."
                )
            }
            .flattenAsObservable { it }
            .flatMap { nomadFile -> deleteNomadFile(nomadFile) }
    }

    private fun getDeleteRelatedObs(
        fileId: Long
    ): Observable<Int> {
        // An empty related list is filtered out, which turns the chain into an empty `Maybe`. It
        // then completes without emitting, and `concatWith` moves on.
        return localDataSource
            .getRelatedFiles(fileId).filter { it.isNotEmpty() }
            .flattenAsObservable { it }
            .flatMapSingle { nomadFile -> deleteFileFromDatabaseAndStorage(nomadFile) }
    }

    /**
     * Deletes right away, at call time, and returns a fixed value that only marks the step in the
     * concat chain.
     */
    private fun getDeleteFileFromStorageSingle(nomadFile: NomadFile): Single<Int> {
        deleteFileFromStorage(nomadFile)
        return Single.just(-1)
    }

    /**
     * Removes the disk copy at call time, then deletes the database row when subscribed.
     */
    private fun deleteFileFromDatabaseAndStorage(nomadFile: NomadFile): Single<Int> {
        deleteFileFromStorage(nomadFile)
        return localDataSource.deleteFileWithIdAsync(nomadFile.id)
    }

    private fun deleteFileFromStorage(nomadFile: NomadFile) {
        // Shared-link files are stored under the user's files directory and are addressed by file
        // name. Other files use their stored path.
        val localPath = if (nomadFile.sharedLinkId != null) {
            Paths.composeSharedLinkLocalPath(
                Session.requireUser().userFilesDirectory,
                nomadFile.fileName
            )
        } else {
            nomadFile.path
        }
        // Also removes parent folders left empty by the deletion.
        deleteFileAndParentEmptyFolders(localPath)
    }

    /**
     * Without metadata there is no thumbnail path, so the step is skipped. The emitted `-1` only
     * signals completion.
     */
    private fun deleteThumbnailFromStorage(metadataId: Long?): Single<Int> {
        if (metadataId == null) return Single.just(-1)
        return localDataSource.getMetadata(metadataId)
            .map { metadata ->
                deleteFileAndParentEmptyFolders(metadata.thumbnailPath)
            }.map { -1 }
    }

    private fun deleteMetadataFromDatabase(metadataId: Long?): Single<Int> {
        return if (metadataId != null) {
            localDataSource.deleteMetadata(metadataId)
        } else {
            Single.just(-1)
        }
    }

    /**
     * Only related files accepted by `shouldAddRelatedFileToDatabase` are processed. Each one is
     * stored next to the main file: the main path minus its last component, plus the related
     * file's composed name. Each goes through `updateDownloadedAssetInCache`, which in turn
     * handles that file's own related files.
     */
    private fun updateRelatedFilesInDatabase(
        fileAsset: FileAsset,
        mainFileLocalPath: String
    ): Single<Int> {
        val filteredRelated = fileAsset.related.filter { relatedFile ->
            fileAsset.shouldAddRelatedFileToDatabase(relatedFile)
        }
        return if (filteredRelated.isEmpty()) {
            // `Single.zip` needs at least one source, so an empty list returns immediately.
            Single.just(0)
        } else {
            val inserts = filteredRelated.map { relatedFile ->
                val mainFilePath = removeLastPathComponent(mainFileLocalPath)
                val localPath = "$mainFilePath" +
                        relatedFile.composeSharedLinkAssetDatabaseName()
                updateDownloadedAssetInCache(relatedFile, localPath)
            }
            // The individual counts are discarded; the result is always `0` once all related
            // updates succeed.
            Single.zip(inserts) { 0 }
        }
    }

    /**
     * File links get their download state from the asset and the link's local path. Folder links
     * read their scan date from the database. Presentation links need nothing extra. Any other
     * subtype throws at call time.
     */
    private fun convertLinkAssetToUIModel(sharedLink: SharedLink): Single<UISharedWithMeModel> =
        when (sharedLink) {
            is SharedLinkFile -> {
                val localPath = sharedLink.localPath
                Single.just(
                    sharedLink.toSharedLinkUIModel(
                        isSharedLinkDownloaded = isAssetDownloaded(sharedLink.asset, localPath),
                        dateShared = sharedLink.dateCreated
                    )
                )
            }
            is SharedLinkFolder -> {
                localDataSource.getSharedLinkDateScanned(sharedLink.link)
                    .map { dateScanned ->
                        sharedLink.toSharedLinkUIModel(Date(dateScanned))
                    }
            }
            is SyntheticPresentationLink -> {
                Single.just(sharedLink.toSharedLinkUIModel())
            }
            else -> throw TypeCastException()
        }


    /**
     * Appends without de-duplication; see the cache field above.
     */
    private fun addFileAssetsToCache(fileAssets: List<FileAsset>) {
        cachedSharedWithMeFiles.addAll(fileAssets)
    }

    private fun insertSharedFileAssetToDatabase(
        sharedWithMeAsset: SharedWithMeAsset
    ) {
        val sharedByInfo = buildSharedByInfoForSharedAsset(sharedWithMeAsset)
        val asset = sharedWithMeAsset.asset
        // Prefers the share's creation time. If it is null, the server's last-modified time is
        // used.
        val lastModified = sharedWithMeAsset.dateCreated?.time
            ?: asset.serverLastModified.time
        val localPath = asset.getLocalFilePath()
        localDataSource.insertSharedFile(
            localPath,
            asset.name,
            lastModified,
            sharedByInfo,
            asset.storageType,
            mountPoint = asset.ownerInfo?.mountPoint
        )
    }

    /**
     * Online, for non-guest sessions, it fetches from the server. As a side effect it deletes
     * local files no longer shared (asynchronously) and stores every shared file. Otherwise it
     * reads the root list from the database. In both branches, only entries whose `assetType` is
     * `"file"` are cached.
     */
    private fun getRootSharedWithMeAssets(): Single<List<SharedWithMeAsset>> =
        if (NetworkState.isOnline() && Session.type != Session.Type.GUEST) {
            remoteDataSource.getSharedWithMeAssets().doOnSuccess { serverSharedWithMeAssets ->
                deleteUnsharedLocalFiles(serverSharedWithMeAssets)
                serverSharedWithMeAssets.filter { it.assetType == "file" }.forEach { asset ->
                    insertSharedFileAssetToDatabase(asset)
                }
            }
        } else {
            Single.just(localDataSource.getSharedWithMeFilesFromRoot())
        }.doOnSuccess { sharedWithMeAssets ->
            val fileAssets = sharedWithMeAssets.filter { it.assetType == "file" }
                .map { it.asset }
            addFileAssetsToCache(fileAssets)
        }

    /**
     * Starts the deletion at call time and does not wait for it; errors are only printed. The
     * folder listing can therefore return before stale files are gone.
     */
    private fun deleteUnsharedLocalFilesForFolder(sharedWithMeFolder: SharedWithMeFolder) {
        localDataSource.getAllLocalSharedWithMeFilesFromDirectory(
            sharedWithMeFolder.asset.getLocalFilePath()
        ).flatMap { files ->
            deleteUnsharedLocalFilesByFilter(files) { nomadFile ->
                shouldDeleteFileFromFolder(
                    sharedWithMeFolder.asset.files,
                    sharedWithMeFolder.asset.subFolders,
                    nomadFile
                )
            }
        }.subscribe({}, Throwable::printStackTrace)
    }

    /**
     * Starts in the background and does not wait; errors are only printed. Server assets are split
     * into files and folders by `assetType`, and folders are converted to `FolderAsset` for the
     * prefix check.
     */
    private fun deleteUnsharedLocalFiles(serverAssets: List<SharedWithMeAsset>) {
        localDataSource.getAllLocalSharedWithMeFiles()
            .flatMap { files ->
                deleteUnsharedLocalFilesByFilter(files) { localFile ->
                    val (serverFiles, serverFolders) = serverAssets.partition { it.assetType == "file" }
                    shouldDeleteFileFromFolder(
                        serverFiles.map { it.asset },
                        serverFolders.map { it.asset.toFolderAsset() },
                        localFile
                    )
                }
            }
            .subscribe({}, Throwable::printStackTrace)
    }

    /**
     * Deletes every local file the filter accepts, passing its name and path. The result emits
     * `-1` after all deletions succeed, or at once when nothing matches.
     */
    private fun deleteUnsharedLocalFilesByFilter(
        localSharedWithMeFiles: List<NomadFile>, shouldDeleteFileFilter: (NomadFile) -> Boolean
    ) = localSharedWithMeFiles.filter { file ->
        shouldDeleteFileFilter(file)
    }.map { fileToDelete ->
        deleteLocalFile(
            fileToDelete.fileName, fileToDelete.path, null, null, false
        )
    }.let { deletesFromExclusiveSharedServerFiles ->
        if (deletesFromExclusiveSharedServerFiles.isNotEmpty()) {
            Single.zip(deletesFromExclusiveSharedServerFiles) { _ -> -1 }
        } else {
            Single.just(-1)
        }
    }

    /**
     * Keeps a local file when the storage-stripped prefix equals a server file's prefix, or starts
     * with a server folder's prefix; otherwise it should be deleted. For example, local prefix
     * `"s3/docs/a.txt"` becomes `"docs/a.txt"`, which is kept when a server folder has prefix
     * `"docs/"`.
     */
    internal fun shouldDeleteFileFromFolder(
        serverFiles: List<FileAsset>, serverFolders: List<FolderAsset>, localFile: NomadFile
    ) = getCorrectStoragePrefix(
        LocalPathParser(localFile.path, FileType.DEFAULT).storagePrefix
    ).let { localStoragePrefix ->
        !serverFiles.any { serverFile ->
            serverFile.prefix == localStoragePrefix
        } && !serverFolders.any { serverFolder ->
            localStoragePrefix.startsWith(serverFolder.prefix)
        }
    }

    /**
     * Strips a known storage name plus slash. For example, `"dropbox/x/y"` becomes `"x/y"`. When
     * the slash is missing, `substringAfter` returns the whole string, so `"s3"` stays `"s3"`.
     */
    private fun getCorrectStoragePrefix(storagePrefix: String) =
        when {
            storagePrefix.startsWith("s3") -> storagePrefix.substringAfter("s3/")
            storagePrefix.startsWith("dropbox") -> storagePrefix.substringAfter("dropbox/")
            storagePrefix.startsWith("google_drive") -> storagePrefix.substringAfter("google_drive/")
            else -> storagePrefix
        }

    private fun getLocalSharedWithMeModelsFromFolder(
        folderUri: String, folderPath: String
    ): Observable<List<UISharedWithMeModel>> {
        // Shared-link folders are stored under their link, not by owner and storage, so they use a
        // separate lookup keyed by the root link URL.
        if (folderUri.isDownloadUrlForSharedLink()) {
            return getSharedWithMeModelsForSharedLinkFolder(
                Paths.dropSharedLinkSuffixForNestedItem(
                    Paths.convertSharedLinkResourceUriToLinkUrl(folderUri)
                ), folderPath
            )
        }
        val owner = extractOwnerFromResourceUri(folderUri)
        val storage = extractStorageTypeFromResourceUri(folderUri)
        // The query key is `"owner/storage/folderPath"`. `apply` caches the file assets
        // synchronously before the models are built. Only entries with `assetType` `"file"` can be
        // marked downloaded.
        return localDataSource.getSharedWithMeFilesFromFolder(
            "$owner/$storage/$folderPath",
            storage
        ).apply { addFileAssetsToCache(filter { it.assetType == "file" }.map { it.asset }) }
            .map { sharedWithMeAsset ->
                sharedWithMeAsset.toUIModel(
                    sharedWithMeAsset.assetType == "file" && isAssetDownloaded(sharedWithMeAsset.asset),
                    shouldAddOwnerInfo = false, isInRoot = false
                )
            }.let { models ->
                Observable.just(models)
            }
    }

    /**
     * Maps each local file of the link to either a file entry or a subfolder entry for the folder
     * being shown. `distinct` by name turns several files from the same subfolder into one folder
     * entry. All resulting file entries are shown as downloaded, because they come from local
     * rows.
     */
    private fun getSharedWithMeModelsForSharedLinkFolder(
        link: String, folderPath: String
    ): Observable<List<UISharedWithMeModel>> {
        return localDataSource.getLocalFilesFromSharedLinkFolder(
            link, folderPath
        ).flattenAsObservable { it }
            .flatMapSingle { file ->
                val isSharedLinkFolderRoot = folderPath.isEmpty()
                // sharedLinkFolderName/fileName
                val isFileInRoot = Paths.getPathComponentsCount(file.path) == 2
                // For example, with `folderPath` `"Trip"`, file `"Trip/b.jpg"` has parent `"Trip"`
                // and becomes a file. File `"Trip/img/a.jpg"` has parent `"Trip/img"` and becomes
                // folder `"img"`.
                val fileParentFolder = removeLastPathComponent(file.path)
                // Trailing separators are trimmed on both sides, so `"Trip/"` and `"Trip"` compare
                // equal.
                val isFileInSubfolder = trimEndingPathSeparator(fileParentFolder) !=
                        trimEndingPathSeparator(folderPath)
                // At the link's root (`folderPath` empty) the parent comparison would not match,
                // so the two-component check decides instead.
                if ((isSharedLinkFolderRoot && isFileInRoot) || !isFileInSubfolder) {
                    convertLocalFileToSharedLinkFile(link, file)
                } else {
                    convertLocalNestedFileToSharedLinkFolder(link, file, folderPath)
                }
            }.distinct { sharedLink -> sharedLink.distinctByName() }
            .toList().doOnSuccess { links ->
                addFileAssetsToCache(links.filterIsInstance<SharedLinkFile>().map { it.asset })
            }
            .map { sharedLinkFiles ->
                sharedLinkFiles.convertSharedLinkFilesToUiModels()
            }.toObservable()
            .observeOn(Schedulers.io())
            .subscribeOn(Schedulers.io())
    }

    private fun convertLocalNestedFileToSharedLinkFolder(
        link: String, file: NomadFile, folderPath: String
    ): Single<SharedLinkFolder> = localDataSource.getSharedLink(link).map { linkEntity ->
        val folderAssetName = getFirstPathComponent(file.path.removePrefix(folderPath))
        // The folder entry's link is the current folder path plus the first path component below
        // it.
        val folderLink = "$folderPath/$folderAssetName"
        composeSharedLinkFolder(linkEntity, folderAssetName, folderLink)
    }

    /**
     * Zips the link row, the file's metadata (`metadataId` must be non-null) and its related files
     * into one `SharedLinkFile`. It fails if any of the three lookups fails.
     */
    private fun convertLocalFileToSharedLinkFile(
        link: String, file: NomadFile
    ) = Single.zip(
        localDataSource.getSharedLink(link),
        localDataSource.getMetadata(file.metadataId!!),
        localDataSource.getRelatedFiles(file.id)
            .flattenAsObservable { it }.toList(),
        Function3 { linkEntity: SharedLinkEntity,
                    metadata: Metadata,
                    related: List<NomadFile> ->
            file.toSharedLinkFile(linkEntity, metadata, related)
        }
    )

    /**
     * Only file and folder links can occur here. File links are always marked downloaded, and
     * folders use the link's creation date.
     */
    private fun List<SharedLink>.convertSharedLinkFilesToUiModels() = map { sharedLink ->
        when (sharedLink) {
            is SharedLinkFile -> sharedLink.toSharedLinkUIModel(
                isSharedLinkDownloaded = true,
                dateShared = sharedLink.dateCreated
            )
            is SharedLinkFolder -> sharedLink.toSharedLinkUIModel(dateShared = sharedLink.dateCreated)
            else -> throw IllegalStateException()
        }
    }


    /**
     * Key for `distinct`: the asset name for both subtypes. Any other type throws.
     */
    private fun SharedLink.distinctByName() = when (this) {
        is SharedLinkFolder -> this.asset.name
        is SharedLinkFile -> this.asset.name
        else -> throw IllegalStateException()
    }

    private fun getRemoteSharedWithMeModelsFromFolder(
        folderUri: String
    ): Observable<List<UISharedWithMeModel>> {
        // Shared-link folders and regular shared folders come from different remote calls and
        // different cleanup steps.
        return if (folderUri.isDownloadUrlForSharedLink()) {
            getRemoteSharedWithMeModelsForSharedLink(folderUri)
        } else {
            getRemoteSharedWithMeModelsForFolder(folderUri)
        }
    }

    /**
     * Fetches the folder, removes local files the server no longer has, then stores and converts
     * the result through `onSharedLinkFolderLoaded`.
     */
    private fun getRemoteSharedWithMeModelsForSharedLink(
        folderUri: String
    ): Observable<List<UISharedWithMeModel>> = getSharedLinkFolder(folderUri)
        .flatMap { sharedLinkFolder -> onSharedLinkFolderLoaded(sharedLinkFolder) }
        .toObservable()

    /**
     * On a not-found response, a `SharedLinkFolderException` is thrown from `doOnError`. In RxJava
     * 2, subscribers then receive it together with the original error in a `CompositeException`.
     * The cast throws if the link is not a folder.
     */
    private fun getSharedLinkFolder(folderUri: String): Single<SharedLinkFolder> =
        remoteDataSource.getSharedLink(folderUri)
            .doOnError { e ->
                if (linkIsNotFound(e)) {
                    throw SharedWithMeException.SharedLinkFolderException(folderUri)
                }
            }.map { link -> link as SharedLinkFolder }
            .flatMap { sharedLinkFolder ->
                deleteLocalFilesInNonExistingServerSubfolder(folderUri, sharedLinkFolder)
            }

    /**
     * Uses the root link's stored id to collect the local files missing from the server folder,
     * deletes each one with its related data, and then emits the unchanged folder. Work runs on
     * io, and results are delivered on the main thread.
     */
    private fun deleteLocalFilesInNonExistingServerSubfolder(
        folderUri: String,
        sharedLinkFolder: SharedLinkFolder
    ): Single<SharedLinkFolder> {
        val dropSharedLinkRoot =
            Paths.convertSharedLinkResourceUriToLinkUrl(folderUri)
        val sharedLinkRootItemUrl =
            Paths.dropSharedLinkSuffixForNestedItem(dropSharedLinkRoot)
        return localDataSource
            .getSharedLinkId(sharedLinkRootItemUrl)
            .flatMap { sharedLinkId ->
                linkNewVersionComponent
                    .collectNonExistingFilesInFolder(
                        localDataSource,
                        sharedLinkFolder,
                        sharedLinkId
                    ).flattenAsObservable { it }
                    .flatMap { fileWithOlderVersion ->
                        deleteNomadFile(fileWithOlderVersion)
                    }.toList().map {
                        sharedLinkFolder
                    }
            }.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * On each emission, it starts cleanup of unshared local files, caches the folder's files and
     * stores each one with the folder's shared-by info. It then builds the UI models, files before
     * subfolders, with the folder's permissions. A not-found response is raised as
     * `SharedObjectNotFoundException`, thrown from `doOnError`.
     */
    private fun getRemoteSharedWithMeModelsForFolder(
        folderUri: String
    ): Observable<List<UISharedWithMeModel>> {
        return remoteDataSource.getSharedWithMeFolder(folderUri)
            .doOnError { e ->
                if (e is Errors.HttpClientErrorException && e.code == NomadConstants.NOT_FOUND) {
                    throw SharedWithMeException.SharedObjectNotFoundException(folderUri)
                }
            }
            .doOnNext { sharedWithMeFolder ->
                deleteUnsharedLocalFilesForFolder(sharedWithMeFolder)
                val filesFromFolder = sharedWithMeFolder.asset.files
                addFileAssetsToCache(filesFromFolder)
                filesFromFolder.forEach { file ->
                    val sharedByInfo = buildSharedByInfoForFolder(sharedWithMeFolder)
                    // Each file's modification time is stored as the server's last-modified time.
                    localDataSource.insertSharedFile(
                        file.getLocalFilePath(),
                        file.name,
                        file.serverLastModified.time,
                        sharedByInfo,
                        file.storageType,
                        mountPoint = file.ownerInfo?.mountPoint
                    )
                }
            }.map { sharedWithMeFolder ->
                val permissions = sharedWithMeFolder.permission
                sharedWithMeFolder.asset.files.map { sharedWithMeAsset ->
                    sharedWithMeAsset.toUIModel(
                        isDownloaded = isAssetDownloaded(sharedWithMeAsset),
                        permissions = permissions, isInRoot = false
                    )
                } + sharedWithMeFolder.asset.subFolders.map { sharedWithMeAsset ->
                    sharedWithMeAsset.toUIModel(
                        permissions = permissions, isInRoot = false
                    )
                }
            }
    }

    /**
     * Caches the asset before the database insert is subscribed, so the cache holds it even if the
     * insert later fails.
     */
    private fun addSharedFileLinkInCacheAndDatabase(sharedLink: SharedLinkFile): Single<SharedLinkEntity> {
        val asset = sharedLink.asset
        cachedSharedWithMeFiles.add(asset)
        return sharedLinkLocalDataComponent.insertSharedLinkFileInDatabase(sharedLink)
    }

    /**
     * For a file link, when the server version differs from the stored one, the old local file is
     * replaced and `true` is returned. Otherwise the result is `false`. Folder links are never
     * checked. Any other type throws at call time.
     */
    private fun replaceWithNewVersionIfAvailable(
        sharedLink: SharedLink,
        sharedLinkEntity: SharedLinkEntity
    ): Single<out Pair<SharedLink, Boolean>> {
        if (sharedLink is SharedLinkFile) {
            return linkNewVersionComponent
                .checkSharedLinkFileForNewVersion(
                    localDataSource, sharedLink, sharedLinkEntity
                ).flatMap { newLinkVersionIsDifferent ->
                    if (newLinkVersionIsDifferent) {
                        removeOldFileAndAddNew(sharedLink, sharedLinkEntity)
                            .map { sharedLink to true }
                    } else {
                        Single.just((sharedLink to false))
                    }
                }
        } else if (sharedLink is SharedLinkFolder) {
            return Single.just(sharedLink to false)
        }
        throw IllegalStateException("An unexpected type.")
    }

    /**
     * Deletes the old file at the asset's prefix (disk copy, related files, thumbnail, metadata),
     * waits for all of it, then inserts the new asset under the same link id.
     */
    private fun removeOldFileAndAddNew(
        sharedLinkFile: SharedLinkFile,
        sharedLinkEntity: SharedLinkEntity
    ) = deleteFileWithPathForSharedLink(sharedLinkEntity, sharedLinkFile.asset.prefix)
        .toList().flatMap {
            sharedLinkLocalDataComponent
                .insertFileFromSharedLinkToDatabase(
                    sharedLinkEntity.id,
                    sharedLinkFile.asset,
                    sharedLinkFile.owner
                )
        }

    /**
     * Nested items are looked up by their path inside the root link. Root items are rebuilt from
     * the link entity. Both offline branches report no newer version.
     */
    private fun getSharedLinkToHasNewerVersionForOffline(
        resourceUri: String,
        sharedLinkRootItemUrl: String,
        path: String
    ): Single<Pair<SharedLink, Boolean>> =
        if (!Paths.sharedLinkResourceUriIsInRoot(resourceUri)) {
            localDataSource
                .getSharedLink(sharedLinkRootItemUrl)
                .flatMap { sharedLinkEntity ->
                    getSharedLinkFileForSharedLinkFolder(sharedLinkEntity, path).map {
                        it to false
                    }
                }
        } else {
            localDataSource
                .getSharedLink(sharedLinkRootItemUrl)
                .flatMap { composeLinkModelFromLocalData(it) }
                .flatMap { sharedLink -> Single.just(sharedLink to false) }
        }

    /**
     * Fails when the link has no file at `path`.
     */
    private fun getSharedLinkFileForSharedLinkFolder(
        sharedLinkEntity: SharedLinkEntity,
        path: String
    ): Single<SharedLink> = localDataSource
        .getFileWithSharedLinkIdAndPath(sharedLinkEntity.id, path)
        .flatMap { file ->
            composeSharedLinkFileFromDatabase(file, sharedLinkEntity)
        }

    /**
     * A file link has a single file row, which is found by the link id.
     */
    private fun composeFileLinkModelFromLocalData(
        sharedLinkEntity: SharedLinkEntity
    ): Single<SharedLinkFile> = localDataSource
        .getFileWithSharedLinkId(sharedLinkEntity.id)
        .flatMap { file ->
            composeSharedLinkFileFromDatabase(file, sharedLinkEntity)
        }

    /**
     * The file's `metadataId` must be non-null. Related files are gathered into a list before the
     * model is built.
     */
    private fun composeSharedLinkFileFromDatabase(
        file: NomadFile,
        sharedLinkEntity: SharedLinkEntity
    ): Single<SharedLinkFile> = Single.zip(
        localDataSource.getMetadata(file.metadataId!!),
        localDataSource.getRelatedFiles(file.id)
            .flattenAsObservable { it }.toList(),
        BiFunction<Metadata, List<NomadFile>, SharedLinkFile> { metadata, related ->
            file.toSharedLinkFile(sharedLinkEntity, metadata, related)
        }
    )

    /**
     * Loads the stored link first, so the call fails when the link is not in the database. It then
     * fetches the server copy by resource URI and compares versions.
     */
    private fun getSharedLinkToHasNewerVersionForOnline(
        sharedLinkRootItemUrl: String,
        resourceUri: String
    ): Single<Pair<SharedLink, Boolean>> = localDataSource
        .getSharedLink(sharedLinkRootItemUrl)
        .flatMap { sharedLinkEntity ->
            remoteDataSource.getSharedLink(resourceUri).doOnError { e ->
                if (linkIsNotFound(e)) {
                    // Root items are raised as file-link errors and nested items as folder-link
                    // errors. Both are thrown from `doOnError`, so subscribers receive them
                    // combined with the original error.
                    if (Paths.sharedLinkResourceUriIsInRoot(resourceUri)) {
                        throw SharedWithMeException.SharedLinkFileException(resourceUri)
                    } else {
                        throw SharedWithMeException.SharedLinkFolderException(resourceUri)
                    }
                }
            }.flatMap { sharedLink ->
                replaceWithNewVersionIfAvailable(sharedLink, sharedLinkEntity)
            }
        }
}
