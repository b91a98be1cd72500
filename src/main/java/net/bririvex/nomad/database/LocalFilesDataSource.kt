/*
 * Keeps the app's local record of files in the Room database: which files a user holds, which are
 * uploaded or downloaded, which were shared with them or reached through shared links, plus users,
 * metadata and link rows. It also lists shared-with-me folders on disk. Public methods either
 * return an RxJava Single or subscribe on the io scheduler and block the caller with blockingGet.
 * Queries scoped to a user first turn a login into the users-table row id through withUserId.
 * Inserts resolve owner and current-user ids through getUserIdOrAdd, which adds missing users,
 * create a metadata row, then insert the NomadFile row. The shared-with-me listing walks the
 * shared directory and its internal counterpart on disk, pairing each entry with sharer details
 * read back from the tables.
 */
package net.bririvex.nomad.database

import android.annotation.SuppressLint
import android.content.Context
import androidx.room.EmptyResultSetException
import io.reactivex.Maybe
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.BiFunction
import io.reactivex.functions.Function3
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.io.FilenameFilter
import java.io.IOException
import java.util.Date
import java.util.Locale
import java.util.regex.Pattern
import net.bririvex.genericutils.getFirstPathComponent
import net.bririvex.genericutils.removeLastPathComponent
import net.bririvex.genericutils.trimEndingPathSeparator
import net.bririvex.genericutils.trimStartingPathSeparator
import net.bririvex.nomad.data.FileManager
import net.bririvex.nomad.data.api.retrofit.models.FileAsset
import net.bririvex.nomad.data.api.retrofit.models.MountPoint
import net.bririvex.nomad.data.fileinfo.SharedByInfo
import net.bririvex.nomad.database.dao.MetadataDao
import net.bririvex.nomad.database.dao.NomadFilesDao
import net.bririvex.nomad.database.dao.RelatedToDao
import net.bririvex.nomad.database.dao.SharedLinksDao
import net.bririvex.nomad.database.dao.SharedWithDao
import net.bririvex.nomad.database.dao.UsersDao
import net.bririvex.nomad.database.entities.Metadata
import net.bririvex.nomad.database.entities.NomadFile
import net.bririvex.nomad.database.entities.RelatedTo
import net.bririvex.nomad.database.entities.SharedLink
import net.bririvex.nomad.database.entities.SharedWith
import net.bririvex.nomad.database.entities.User
import net.bririvex.nomad.session.Session
import net.bririvex.nomad.sharedlinks.SharedLinkType
import net.bririvex.nomad.sharedlinks.asDbRepresentation
import net.bririvex.nomad.sharedwithme.data.model.SharedByData
import net.bririvex.nomad.sharedwithme.data.model.SharedWithMeAsset
import net.bririvex.nomad.thumbnails.ThumbnailUtils
import net.bririvex.utils.FileType
import net.bririvex.utils.FileUtils
import net.bririvex.utils.LocalPathParser
import net.bririvex.utils.Paths
import net.bririvex.utils.extensions.getLocalFilePath
import net.bririvex.utils.FileInfoExtensions.toFileAsset

/**
 * Lint's unused-result check is silenced for the class because the mark, update and delete methods
 * call blockingGet only for its side effect and drop the returned value.
 */
@SuppressLint("CheckResult")
class LocalFilesDataSource(context: Context) {

    /**
     * The DAOs below are read from this database instance lazily, each on its first use.
     */
    private val database = NomadDatabase.getInstance(context)

    private val nomadFilesDao by lazy { database.filesDao }
    private val usersDao by lazy { database.usersDao }
    private val sharedWithDao by lazy { database.sharedWithDao }
    private val sharedLinksDao by lazy { database.sharedLinksDao }
    private val relatedToDao by lazy { database.relatedToDao }
    private val metadataDao by lazy { database.metadataDao }

    /** Local files **/
    fun getAllUnuploadedFilesForUser(user: String): List<NomadFile> {
        // The login is turned into its row id before the DAO runs; a query that fails with
        // EmptyResultSetException yields an empty list instead of an exception.
        return try {
            withUserId(user) { nomadFilesDao.getAllUnuploadedFilesForUser(it) }
                    .subscribeOn(Schedulers.io())
                    .blockingGet()
        } catch (err: EmptyResultSetException) {
            listOf()
        }
    }

    fun markFileAsUnuploaded(path: String, fileName: String) {
        // The path's case is corrected before it is used as a key, as in the other path-keyed
        // updates and lookups here; insertFile stores paths lowercased with Locale.ROOT.
        val pathCorrectCase = Paths.getPathCorrectCase(path)
        nomadFilesDao.markFileAsUnuploaded(pathCorrectCase, fileName)
                .subscribeOn(Schedulers.io())
                .blockingGet()
    }

    fun isFileUnuploaded(path: String, fileName: String): Boolean {
        val pathCorrectCase = Paths.getPathCorrectCase(path)
        // Any error from the lookup, including no matching row, becomes 0, so the method returns
        // true only when the stored flag equals 1. A null flag also gives false.
        return nomadFilesDao.getFile(pathCorrectCase, fileName)
                .map { it.isUnuploaded }
                .onErrorReturnItem(0)
                .subscribeOn(Schedulers.io())
                .blockingGet()?.equals(1) == true
    }

    fun markFileAsUploaded(path: String, fileName: String) {
        val pathCorrectCase = Paths.getPathCorrectCase(path)
        nomadFilesDao.markFileAsUploaded(pathCorrectCase, fileName)
                .subscribeOn(Schedulers.io())
                .blockingGet()
    }

    fun markAllFilesUploadedForUser() {
        // Applies to the session user only; withUserId resolves the login, and -1 matches no rows
        // when the user is not in the table.
        withUserId { nomadFilesDao.markAllFilesUploadedForUser(it) }
                .subscribeOn(Schedulers.io())
                .blockingGet()
    }

    fun getFileId(path: String, fileName: String): Long {
        return try {
            // getFileIdAsync passes the path to the DAO unchanged, so callers must supply it in
            // stored case. A missing row is reported as -1.
            getFileIdAsync(path, fileName)
                    .map { it }
                    .subscribeOn(Schedulers.io())
                    .blockingGet()
        } catch (err: EmptyResultSetException) {
            -1L
        }
    }

    fun getFileIdAsync(path: String, fileName: String) = nomadFilesDao.getFileId(path, fileName)

    fun getFileNameByLocalPathIfExists(directory: String): String? {
        return try {
            val pathCorrectCase = Paths.getPathCorrectCase(directory)
            // The appended % turns the corrected directory into a prefix pattern, so files in
            // nested subfolders also match. An empty result is thrown as EmptyResultSetException
            // and caught below, so the method returns the first row's name or null.
            nomadFilesDao.getFilesFromDirectory("$pathCorrectCase%")
                    .map {
                        if (it.isEmpty()) {
                            throw EmptyResultSetException("There are no files.")
                        }
                        it.first().fileName
                    }
                    .subscribeOn(Schedulers.io())
                    .blockingGet()
        } catch (resultsError: EmptyResultSetException) {
            null
        }
    }

    fun updateLocallyDeletedFilesForUser() {
        // Runs the DAO update for the current session user's rows only, with the login resolved to
        // a row id first.
        withUserId { nomadFilesDao.updateLocallyDeletedFilesForUser(it) }
                .subscribeOn(Schedulers.io())
                .blockingGet()
    }

    fun updateFile(fileId: Long, serverModDate: Date, localModDate: Date, version: String) {
        // Both dates are stored as epoch milliseconds through Date.time.
        nomadFilesDao.updateLocalVersionForFile(fileId, serverModDate.time, localModDate.time, version)
                .subscribeOn(Schedulers.io())
                .blockingGet()
    }

    fun updateFile(localFilePath: String, name: String, serverModDate: Date, localModDate: Date, version: String) {
        val pathCorrectCase = Paths.getPathCorrectCase(localFilePath)
        // The id is read first and the update runs on it. Unlike getFileId, no error is caught
        // here, so a missing row's error is rethrown to the caller by blockingGet.
        getFileIdAsync(pathCorrectCase, name)
                .flatMap { fileId ->
                    nomadFilesDao.updateLocalVersionForFile(fileId, serverModDate.time, localModDate.time, version)
                }
                .subscribeOn(Schedulers.io())
                .blockingGet()
    }

    /** Returns the number of rows updated by query **/
    fun updateFileAsync(fileAsset: FileAsset, fileName: String, localModDate: Long): Single<Int> {
        // The row is matched by the asset's prefix and the file name. The asset must carry a
        // versionId, or the non-null assertion throws before any query runs.
        return nomadFilesDao.updateLocalVersionForFile(fileAsset.prefix, fileName,
                fileAsset.serverLastModified.time, localModDate, fileAsset.versionId!!)
    }

    fun subFoldersContainingFileType(rootDir: String, fileType: String): Set<File> {
        return try {
            val pathCorrectCase = Paths.getPathCorrectCase(rootDir)
            // The pattern takes files under rootDir whose stored path ends with the given type.
            // Each result is reduced to its path without the last component, and the set keeps
            // each folder once however many matching files it holds. No rows gives an empty set.
            nomadFilesDao.getLocalFilesFromDirectory("$pathCorrectCase/%$fileType")
                    .flatMapObservable { files -> Observable.fromIterable(files) }
                    .map { file -> File(removeLastPathComponent(file.path)) }
                    .collectInto(mutableSetOf<File>(), MutableCollection<File>::add)
                    .subscribeOn(Schedulers.io())
                    .blockingGet()
        } catch (err: EmptyResultSetException) {
            setOf()
        }
    }

    fun deleteFileFromDatabase(name: String, path: String): Single<Int> {
        // Looks up the file row and then deletes the metadata row it points to; the emitted count
        // is the metadata delete's. The row must have a metadataId, otherwise the assertion fails
        // inside the chain. The path is used as given, without case correction.
        return nomadFilesDao.getFile(path, name)
                .flatMap { file -> deleteMetadata(file.metadataId!!) }
                .subscribeOn(Schedulers.io())
    }

    fun deleteFileWithIdAsync(fileId: Long): Single<Int> {
        return nomadFilesDao.deleteFileWithId(fileId).subscribeOn(Schedulers.io())
    }

    fun deleteAllFilesFromDirectory(directoryPath: String) {
        val pathCorrectCase = Paths.getPathCorrectCase(directoryPath)
        // The second delete runs in flatMap only after the first one emits, and blockingGet
        // returns the second delete's count.
        nomadFilesDao.deleteAllFilesFromDirectory("$pathCorrectCase%")
                // also delete the entries stored under the virtual internal path
                .flatMap {
                    nomadFilesDao.deleteAllFilesFromDirectory("${Paths.getVirtualInternalPathByPath(pathCorrectCase)}%")
                }
                .subscribeOn(Schedulers.io())
                .blockingGet()
    }

    fun deleteAllMetadataFromDirectory(directoryPath: String) {
        // Only the virtual internal form of the directory is used as the prefix, and the path is
        // not case-corrected first.
        metadataDao.deleteAllMetadataFromDirectory("${Paths.getVirtualInternalPathByPath(directoryPath)}%")
                .subscribeOn(Schedulers.io())
                .blockingGet()
    }

    fun isFileDownloaded(path: String, fileName: String): Boolean {
        return try {
            val pathCorrectCase = Paths.getPathCorrectCase(path)
            // A stored version marks the file as downloaded; a row with no version, or no row at
            // all through the caught EmptyResultSetException, gives false.
            nomadFilesDao.getFileVersion(pathCorrectCase, fileName)
                    .subscribeOn(Schedulers.io())
                    .blockingGet() != null
        } catch (err: EmptyResultSetException) {
            false
        }
    }

    fun isFileLocal(path: String, fileName: String): Boolean {
        // Any error, including a missing row, is turned into -1, so only a stored local modified
        // date makes the file count as local. The path is used as given.
        return nomadFilesDao.getFileLocalModifiedDate(path, fileName)
                .subscribeOn(Schedulers.io())
                .onErrorReturnItem(-1)
                .blockingGet() != -1L
    }

    fun getServerLastModifiedOrDefault(path: String, fileName: String): Date {
        // On any error the fallback is DEFAULT_SERVER_DATE, the latest representable date, so
        // callers never see an exception here.
        return nomadFilesDao.getServerLastModified(path, fileName)
                .map { Date(it) }
                .subscribeOn(Schedulers.io())
                .onErrorReturnItem(DEFAULT_SERVER_DATE)
                .blockingGet()!!
    }

    /**
     * The owner comes from parsing the path. The storage name is the first component after the
     * user files directory: if that directory were /u and path /u/s1/docs, folderPath is s1/docs
     * and storage is s1. path must start with that directory plus one separator or substring
     * throws. A storage of internal is routed to insertRelatedFile by the private insertFileAsync.
     */
    fun insertFile(path: String, fileName: String, serverModDate: Long, localModDate: Long?, version: String?): Long {
        val userId = LocalPathParser(path, FileType.DEFAULT).owner
        val folderPath = path.substring(Paths.userFilesDirectory().length + 1, path.length)
        val storage = getFirstPathComponent(folderPath)
        val thumbnailLocalPath = ThumbnailUtils.createInternalThumbnailPath(path, fileName)
        // The stored path is lowercased with Locale.ROOT, while fileName is kept as given and also
        // serves as the metadata name.
        return insertFileAsync(userId, path.lowercase(Locale.ROOT), fileName, serverModDate, localModDate,
                version, sharedLinkId = null, storageType = storage, thumbnailLocalPath = thumbnailLocalPath,
                fileName)
                .subscribeOn(Schedulers.io())
                .blockingGet()!!
    }

    /**
     * Takes the server date, storage type and metadata name from fileAsset. owner is a login that
     * is resolved, or added, to a users-table id. Because defaulted parameters come before
     * fileAsset, callers pass fileAsset by name.
     */
    fun insertFileAsync(
        owner: String,
        path: String,
        fileName: String,
        localModDate: Long? = null,
        version: String? = null,
        sharedLinkId: Long? = null,
        thumbnailLocalPath: String? = null,
        fileAsset: FileAsset
    ): Single<Long> {
        return insertFileAsync(
                owner,
                path,
                fileName,
                fileAsset.serverLastModified.time,
                localModDate,
                version,
                sharedLinkId,
                fileAsset.storageType,
                thumbnailLocalPath,
                fileAsset.name
        )
    }

    /**
     * A null mountPoint stores the SharedWith row without a mount or original path, so
     * getMountPathToOriginalPathForFile later returns null for that file.
     */
    fun insertSharedFileAsync(
        path: String,
        fileName: String,
        serverModDate: Long,
        sharedByInfo: SharedByInfo,
        storageType: String,
        thumbnailLocalPath: String,
        originalName: String? = null,
        sharedLink: String? = null,
        mountPoint: MountPoint? = null
    ): Single<Long> {
        // Order matters. The row is built (user IDs, metadata, link ID) and inserted, then the
        // SharedWith row is attached to the ID the insert returns (a refresh stores a listed file
        // again; its ID read back by path and name was the earlier row's, which has its SharedWith
        // row already). The Single emits the SharedWith insert result, not the file ID.
        return buildFileToInsert(sharedLink, path, sharedByInfo, originalName, fileName,
                thumbnailLocalPath, serverModDate, storageType)
                .flatMap { file -> nomadFilesDao.insertFile(file) }
                .flatMap { fileId ->
                    sharedWithDao.addSharedWithFile(SharedWith(
                            fileId,
                            getSharedDateOrDefault(sharedByInfo),
                            mountPath = mountPoint?.mountPath,
                            originalPath = mountPoint?.path
                    ))
                }
                .subscribeOn(Schedulers.io())
    }

    /**
     * Builds the internal thumbnail path and then blocks on insertSharedFileAsync, which already
     * subscribes on the io scheduler. The returned value is the SharedWith insert's result.
     */
    fun insertSharedFile(
        path: String,
        fileName: String,
        serverModDate: Long,
        sharedByInfo: SharedByInfo,
        storageType: String,
        originalName: String? = null,
        sharedLink: String? = null,
        mountPoint: MountPoint? = null
    ): Long {
        val thumbnailLocalPath = ThumbnailUtils.createInternalThumbnailPath(path, fileName)
        return insertSharedFileAsync(path, fileName, serverModDate, sharedByInfo, storageType,
                thumbnailLocalPath, originalName, sharedLink, mountPoint)
                .blockingGet()!!
    }

    /**
     * Used for internal storage. The row carries the version and local date, but no metadata row,
     * shared link or thumbnail is created for it.
     */
    private fun insertRelatedFile(
        owner: String,
        path: String,
        fileName: String,
        serverModDate: Long,
        localModDate: Long?,
        version: String?,
        storageType: String
    ): Single<Long> {
        // Owner first and current user second, because getIdsForUsers keeps input order and the
        // map below reads the ids by index.
        return getIdsForUsers(
                listOf(
                        User(-1, owner),
                        User(-1, requireUserLogin())
                )
        )
                .map {
                    // Both users exist after getIdsForUsers, since any missing one has been added,
                    // so both indices are filled.
                    val ownerId = it[0]
                    val userId = it[1]
                    NomadFile(
                            id = 0,
                            ownerId = ownerId,
                            path = path,
                            fileName = fileName,
                            serverModifiedDate = serverModDate,
                            localModifiedDate = localModDate,
                            version = version,
                            userId = userId,
                            storageType = storageType
                    )
                }
                .flatMap {
                    nomadFilesDao.insertFile(it)
                }
    }

    fun getSharedByInfoForFile(path: String): SharedByInfo? {
        return try {
            // Goes from file row to the owner id and shared date, where the date is null if there
            // is no SharedWith row, then to the owner's user row. A missing file or owner ends in
            // EmptyResultSetException and null. The owner row must have a username for the
            // assertion below.
            nomadFilesDao.getFile(path)
                    .map(::getOwnerIdToSharedDateForFile)
                    .flatMap { (ownerId, sharedDate) ->
                        usersDao.getUserWithId(ownerId)
                                .map { owner ->
                                    buildSharedByInfo(
                                            owner.username!!,
                                            owner.email,
                                            owner.fullName,
                                            sharedDate
                                    )
                                }
                    }
                    .subscribeOn(Schedulers.io())
                    .blockingGet()
        } catch (err: EmptyResultSetException) {
            null
        }
    }

    /** Shared with me files */
    fun getSharedWithMeFilesFromRoot(): List<SharedWithMeAsset> {
        // Collects three groups in order: entries under each owner/storage folder of the
        // shared-with-me path together with their internal counterparts, then the internal root's
        // .vwg files, then internal folders that hold .vwg files. The third step skips folders
        // already present in assets, so it must run after the first two are added.
        val assets = mutableListOf<SharedWithMeAsset>()

        getOwnerStorageFolders(Paths.getSharedWithMePath()) { storageFolder, _, storageName ->
            assets.addAll(getLocalAndInternalSharedWithMeFiles(storageFolder.path, storageName))
        }
        assets.addAll(getVwgFilesFromInternalRoot())

        val sharedWithMeInternalContentPath = Paths.getSharedWithMeInternalPath()
        // With no internal shared-with-me path, only the on-disk entries found so far are
        // returned.
        if (sharedWithMeInternalContentPath != null) {
            assets.addAll(getFoldersContainingVwgFiles(assets, sharedWithMeInternalContentPath))
        }

        return assets
    }

    fun getAllLocalSharedWithMeFiles(): Single<List<NomadFile>> {
        // Results are delivered on the Android main thread, so subscribers may touch UI directly.
        return withUserId { nomadFilesDao.getAllLocalSharedWithMeFiles(it) }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
    }

    fun getAllLocalSharedWithMeFilesFromDirectory(directoryPath: String): Single<List<NomadFile>> {
        // directoryPath becomes a prefix pattern without case correction.
        return withUserId { nomadFilesDao.getLocalSharedWithMeFilesFromDirectory(it, "$directoryPath%") }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
    }

    fun getSharedWithMeFilesFromFolder(currentFolder: String, storageType: String): List<SharedWithMeAsset> {
        // The folder is addressed under the user's shared directory. The caller's storageType is
        // applied to every folder asset found there.
        val folderPath = Paths.userSharedDirectory() + "/" + currentFolder
        val internalContentPath = Paths.getExistingInternalPathByPath(folderPath)

        val assets = mutableListOf<SharedWithMeAsset>()
        // Plain entries of the folder come first, then the .vwg files of its internal counterpart;
        // the subfolder step below relies on this list to skip duplicates.
        assets.addAll(getLocalAndInternalSharedWithMeFiles(folderPath, storageType))

        if (internalContentPath != null) {
            assets.addAll(getFoldersContainingVwgFiles(assets, internalContentPath))
        }

        return assets
    }

    fun getLocalFilesFromSharedLinkFolder(sharedLink: String, folderPath: String): Single<List<NomadFile>> {
        // Unlike the two methods above, no scheduler is set here, so the caller chooses where the
        // query runs.
        return withUserId { nomadFilesDao.getLocalFilesFromSharedLinkFolder(
                sharedLink,
                "$folderPath%",
                it
        ) }
    }

    /** Makes sure the current user exists in the database and returns their ID */
    fun getCurrentUserId(): Single<Long> = getUserIdOrAdd(requireUserLogin())

    /** Shared links **/
    fun insertSharedLink(
        link: String,
        userId: Long,
        dateScanned: Long,
        type: SharedLinkType,
        metadataId: Long? = null,
        size: Long? = null
    ): Single<Long> {
        // Built with id 0 like every new row in this class. The type is stored in its database
        // form, and the Single emits the value returned by addSharedLink.
        val sharedLink = SharedLink(
                0,
                link,
                userId,
                dateScanned,
                type.asDbRepresentation(),
                metadataId,
                size
        )
        return sharedLinksDao.addSharedLink(sharedLink)
    }

    fun getAllSharedLinksForCurrentUser(): Single<List<SharedLink>> {
        return withUserId { sharedLinksDao.getAllSharedLinksForUser(it) }
    }

    fun getAllLocalSharedLinksForCurrentUser(): Single<List<SharedLink>> {
        return withUserId { sharedLinksDao.getSharedLinksWithLocalFilesForUser(it) }
    }

    fun insertRelatedTo(mainFileId: Long, relatedFileId: Long): Single<Long> {
        // The RelatedTo constructor takes the related file's id before the main file's id, the
        // reverse of this method's parameters.
        return relatedToDao.insertRelatedTo(RelatedTo(0, relatedFileId, mainFileId))
    }

    fun getRelatedFiles(mainFileId: Long): Maybe<List<NomadFile>> {
        return nomadFilesDao.getRelatedFiles(mainFileId)
    }

    fun getFilesWithSharedLinkId(sharedLinkId: Long): Single<List<NomadFile>> {
        return withUserId { nomadFilesDao.getFilesWithSharedLinkIdForUser(sharedLinkId, it) }
    }

    fun getFileWithSharedLinkId(sharedLinkId: Long): Single<NomadFile> {
        return withUserId { nomadFilesDao.getFileWithSharedLinkIdForUser(sharedLinkId, it) }
    }

    fun getFileWithSharedLinkIdAndPath(sharedLinkId: Long, path: String): Single<NomadFile> {
        return withUserId { nomadFilesDao.getFileWithSharedLinkIdForUser(sharedLinkId, it, path) }
    }

    fun getSharedLink(link: String): Single<SharedLink> {
        return withUserId { sharedLinksDao.getSharedLink(link, it) }
    }

    fun sharedLinkIsAdded(link: String): Single<Boolean> {
        return withUserId { sharedLinksDao.sharedLinkIsAdded(link, it) }
    }

    fun getSharedLinkId(link: String): Single<Long> {
        // If the link is not stored for the current user, the error from getSharedLink passes
        // through unchanged.
        return getSharedLink(link).map { it.id }
    }

    fun deleteSharedLink(sharedLinkId: Long): Single<Int> {
        return sharedLinksDao.deleteSharedLink(sharedLinkId)
    }

    fun updateDateScanned(dateScanned: Long, sharedLinkUrl: String): Single<Int> {
        return withUserId { sharedLinksDao.updateDateScanned(dateScanned, sharedLinkUrl, it) }
    }

    fun addMetadataForFolder(folderName: String): Single<Long> {
        // A folder's metadata row holds only the name; no thumbnail path is set.
        return metadataDao.insertMetadata(Metadata(0, name = folderName))
    }

    fun addMetadataForFile(fileName: String, thumbnailLocalPath: String): Single<Long> {
        // After the insert, the id is read back by thumbnail path and name, and that looked-up id
        // is emitted rather than the insert's own result.
        return metadataDao.insertMetadata(Metadata(0, thumbnailLocalPath, fileName))
                .flatMap { metadataDao.getMetadataId(thumbnailLocalPath, fileName) }
    }

    fun deleteMetadata(metadataId: Long): Single<Int> {
        return metadataDao.deleteMetadata(metadataId)
    }

    fun getMetadata(metadataId: Long): Single<Metadata> {
        return metadataDao.getMetadata(metadataId)
    }

    /**
     * The default login is read from the session at each call, so a call without user needs a
     * logged-in session.
     */
    fun getSharedLinkDateScanned(sharedLink: String, user: String = requireUserLogin()): Single<Long> {
        return withUserId(user) { sharedLinksDao.getSharedLinkDateScanned(sharedLink, it) }
    }

    fun addUsersToDatabase(users: List<User>): Single<List<Long>> {
        // flatMapSingle can emit ids in completion order, not list order, unlike getIdsForUsers,
        // whose callers read its list by index.
        return Observable.fromIterable(users)
                // Users already in the table (a unique username) are kept, not added again.
                .flatMapSingle { getUserIdOrAdd(it.username!!, it.email, it.fullName) }
                .toList()
    }

    /** Returns the local path of each locally mounted file in [folderPath] paired with its [SharedWith] entry */
    fun getLocalPathToSharedWithForLocalMountedFilesInFolder(folderPath: String): List<Pair<String, SharedWith>> {
        // For example, /shared/a becomes the pattern shared/a%.
        val folderPathWithoutLeadingSlash = trimStartingPathSeparator(folderPath)
        val nomadFiles = withUserId { nomadFilesDao
                .getLocalMountedFilesInFolder("$folderPathWithoutLeadingSlash%", it) }
                .subscribeOn(Schedulers.io())
                .blockingGet()
        // Read once and searched for each file below, keyed by file id.
        val sharedWithFiles = getSharedWithForLocalMountedFiles()
        // Only the files with a SharedWith row for the current user are mounted files.
        return nomadFiles.mapNotNull { nomadFile ->
            sharedWithFiles.firstOrNull { sharedWith -> sharedWith.fileId == nomadFile.id }?.let { nomadFile.path to it }
        }
    }

    fun getSharedWithForLocalMountedFiles(): List<SharedWith> {
        // Scoped to the current user through the resolved row id.
        return withUserId { sharedWithDao.getSharedWithForLocalMountedFilesForUser(it) }
                .subscribeOn(Schedulers.io())
                .blockingGet()
    }

    /** Returns the mount path paired with the original path of a file, if both are available */
    fun getMountPathToOriginalPathForFile(filePath: String): Pair<String, String>? {
        return try {
            // The file path becomes a prefix pattern. The pair is returned only when both the
            // mount path and the original path were stored, which insertSharedFileAsync does only
            // when it receives a mountPoint. No row gives null.
            withUserId { sharedWithDao.getSharedWithForFile("$filePath%", it) }
                    .subscribeOn(Schedulers.io())
                    .blockingGet()
                    .run {
                        if (mountPath != null && originalPath != null) {
                            mountPath to originalPath
                        } else null
                    }
        } catch (err: EmptyResultSetException) {
            null
        }
    }

    /** Private methods */

    private fun requireUserLogin() = Session.requireUser().login

    /**
     * Runs a query whose `user` parameter is the user's row id in the users table, the value the
     * userId and ownerId columns hold (not the login). A user not in the table yet owns no rows:
     * -1 matches none.
     */
    private fun <T> withUserId(login: String = requireUserLogin(), query: (String) -> Single<T>): Single<T> =
            usersDao.getUserWithUsername(login)
                    .map { it.id }
                    .onErrorReturnItem(-1L)
                    .flatMap { query(it.toString()) }

    /** Returns the ID matching the specified user or, if they don't exist in SQL database, adds
     * them and returns new ID
     */
    private fun getUserIdOrAdd(
        userName: String,
        userEmail: String? = null,
        userFullName: String? = null
    ): Single<Long> {
        // Any lookup error, not only a missing row, becomes a placeholder user with id -1. The id
        // is then chosen in three cases. Example: a stored row (id 7, no email, no name) looked up
        // with both an email and a name is updated and 7 is emitted.
        return usersDao.getUserWithUsername(userName)
                .onErrorResumeNext(Single.just(User(-1, null, null, null)))
                .flatMap {
                    val userId = it.id
                    var addUserId = userId
                    // The -1 id can only come from the placeholder above.
                    val userIsNotAlreadyInDb = it.id == -1L
                    // An update happens only when the stored row lacks both fields and the caller
                    // supplies both; a row with just one of them is left as it is.
                    val userExistsButIsMissingEmailOrFullName =
                            it.email == null && it.fullName == null
                                    && userEmail != null && userFullName != null

                    when {
                        userIsNotAlreadyInDb -> {
                            // Id 0 marks a new row, and the Single emits the id that addUser
                            // returns.
                            usersDao.addUser(User(0, userName, userEmail, userFullName))
                        }
                        userExistsButIsMissingEmailOrFullName -> {
                            // user already exists in db
                            val updatedUser = User(
                                    id = userId,
                                    username = userName, email = userEmail, fullName = userFullName
                            )
                            usersDao.updateUser(updatedUser)
                                    .map { addUserId }
                        }
                        else -> {
                            Single.just(addUserId)
                        }
                    }
                }
    }

    /**
     * The owner is always set, while the date, name and email are set only when present, so absent
     * values stay unset in the built SharedByInfo.
     */
    private fun buildSharedByInfo(owner: String, ownerEmail: String?, ownerName: String?,
            sharedDate: Long?): SharedByInfo {
        val builder = SharedByInfo.Builder()
                .withOwner(owner)
        if (sharedDate != null) {
            builder.withSharedDate(Date(sharedDate))
        }
        if (ownerName != null) {
            builder.withOwnerName(ownerName)
        }
        if (ownerEmail != null) {
            builder.withOwnerEmail(ownerEmail)
        }
        return builder.build()
    }

    private fun getSharedDateOrDefault(sharedByInfo: SharedByInfo): Long {
        // A missing share date becomes the millis of DEFAULT_SERVER_DATE, which is Long.MAX_VALUE.
        return if (sharedByInfo.fDateShared.isPresent) sharedByInfo.fDateShared.get().time
        else DEFAULT_SERVER_DATE.time
    }

    /**
     * Walks two directory levels, owners and then their storage folders, and passes the storage
     * folder, owner name and storage name to the consumer. Plain files at either level are
     * ignored. An owner whose listFiles returns null is skipped.
     */
    private fun getOwnerStorageFolders(path: String, consumer: (File, String, String) -> Unit) {
        val owners = FileUtils.getFilesInDirectory(path).filter { owner -> owner.isDirectory }
        owners.map { owner ->
            Pair(owner, owner.listFiles()?.filter { storage -> storage.isDirectory }?.toList())
        }.filter {
            it.second != null
        }.forEach {
            val ownerFolder: File = it.first
            it.second!!.forEach { storageFolder: File ->
                consumer.invoke(storageFolder, ownerFolder.name, storageFolder.name)
            }
        }
    }

    /**
     * Every entry of path is listed, but only .vwg entries of its internal counterpart, and only
     * when that internal path exists.
     */
    fun getLocalAndInternalSharedWithMeFiles(
        path: String,
        storageType: String
    ): List<SharedWithMeAsset> {
        val files = mutableListOf<SharedWithMeAsset>()
        files.addAll(getLocalSharedWithMeFiles(path, noFilter(), storageType))

        val internalPath = Paths.getExistingInternalPathByPath(path)
        if (internalPath != null) {
            files.addAll(
                    getLocalSharedWithMeFiles(internalPath, getFilterForInternalSharedWithMeAssets(), storageType)
            )
        }

        return files
    }

    /**
     * For each storage folder under the internal shared-with-me root, its .vwg files become
     * assets. The non-null assertion means a storage folder that cannot be listed throws here.
     */
    private fun getVwgFilesFromInternalRoot(): List<SharedWithMeAsset> {
        val assets = mutableListOf<SharedWithMeAsset>()
        Paths.getSharedWithMeInternalPath()?.let { sharedWithMeInternal ->
            getOwnerStorageFolders(sharedWithMeInternal) { storageFolder, _, _ ->
                assets.addAll(
                        storageFolder.listFiles(FilenameFilter { _, name -> name.endsWith(".vwg") })!!.map {
                            createLocalSharedWithMeFileAsset(it)
                        }
                )
            }
        }
        return assets
    }

    /**
     * The folders holding .vwg files come from stored database paths, not a disk scan. Each is
     * located on disk case-insensitively, folders missing on disk are dropped, and duplicates are
     * removed by the set. Each folder is then mapped to a direct subfolder of the visible parent
     * and added unless files already lists it.
     */
    private fun getFoldersContainingVwgFiles(
        files: List<SharedWithMeAsset>,
        internalContentPath: String
    ): List<SharedWithMeAsset> {

        val assets = mutableListOf<SharedWithMeAsset>()

        val tempPaths = subFoldersContainingFileType(trimEndingPathSeparator(internalContentPath), ".vwg")
                .map {
                    // Stored paths can differ in case from the disk, so the lookup walks down from
                    // the internal root comparing canonical paths while ignoring case.
                    File(internalContentPath).findInChildrenIgnoreCase(it.canonicalPath)
                }
                .filterNotNull()
                .toSet()
                .map {
                    it.canonicalPath
                }

        tempPaths.forEach {
            // If the internal path has no non-internal counterpart, no folder is added for any
            // entry.
            val nonInternalSharedWithMePath = Paths.getPathByInternalPath(internalContentPath) ?: return@forEach
            val internalAsset = getInternalSubfolderAsset(files, nonInternalSharedWithMePath, it) ?: return@forEach
            assets.add(internalAsset)
        }

        return assets
    }

    /**
     * A missing directory, or one that listFiles cannot read, gives an empty list. Directories
     * become folder assets with the caller's storage type, and everything else becomes a file
     * asset.
     */
    private fun getLocalSharedWithMeFiles(path: String, filter: FilenameFilter, storageType: String): List<SharedWithMeAsset> {
        return File(path).takeIf { it.exists() }?.listFiles(filter)?.map {
            if (it.isDirectory) {
                createLocalSharedWithMeFolderAsset(storageType, it)
            } else {
                createLocalSharedWithMeFileAsset(it)
            }
        } ?: listOf()
    }

    @Throws(IOException::class)
    private fun File.findInChildrenIgnoreCase(fullPath: String): File? {
        if (fullPath.startsWith(this.canonicalPath, ignoreCase = true)) {
            if (this.canonicalPath.equals(fullPath, ignoreCase = true)) {
                return this
            }
            val child = this.listFiles()?.find {
                fullPath.equals(it.canonicalPath, ignoreCase = true) ||
                        fullPath.startsWith(it.canonicalPath + File.separator, ignoreCase = true)
            }
            return child?.findInChildrenIgnoreCase(fullPath)
        }
        return null
    }

    private fun getInternalSubfolderAsset(
        files: List<SharedWithMeAsset>,
        nonInternalParent: String,
        internalSubfolderPath: String
    ): SharedWithMeAsset? {
        // The internal subfolder is mapped back to its visible path and reduced to the child of
        // nonInternalParent that contains it. Null is returned when there is none or files already
        // holds that folder, compared without case.
        val internalNonInternalSubfolderPath = Paths.getPathByInternalPath(internalSubfolderPath)
        val internalSubfolder = getDirectSubfolder(internalNonInternalSubfolderPath, nonInternalParent)
        if (internalSubfolder == null ||
                files.any { it.asset.getLocalFilePath().equals(internalSubfolder, ignoreCase = true) }) {
            return null
        }
        // The assertion holds here: a null path makes getDirectSubfolder return null, and that
        // case has already returned above.
        val storageType = LocalPathParser(internalNonInternalSubfolderPath!!, FileType.DEFAULT).storageType
        val internalSubfolderAsset = createLocalSharedWithMeFolderAsset(storageType, File(internalSubfolder))
        return internalSubfolderAsset
    }

    private fun createLocalSharedWithMeFolderAsset(folderStorageType: String, localFolder: File): SharedWithMeAsset {
        // Sharer details come from the first stored file under the folder; without one, only the
        // owner parsed from the path is known.
        val parsedOwner = Paths.parseOwnerFromSharedFilePath(localFolder.path)
        val (storageType, storage) = LocalPathParser(localFolder.absolutePath, FileType.DIRECTORY).storageComponents
        val sharedByInfo = getSharedByInfoForFolderFromDatabase(localFolder.path) ?: SharedByInfo.Builder()
                .withOwner(parsedOwner)
                .build()
        val uri = Paths.composeSharedWithMeResourceUri(sharedByInfo.fOwner, storageType, storage,
                "folder")!!
        // The asset's storageType is the one passed by the caller, while the prefix comes from
        // parsing the folder's own path.
        val fileAsset = FileAsset(
                storageType = folderStorageType,
                resourceUri = uri,
                isNameValid = true,
                exists = true,
                prefix = storage,
                name = localFolder.name
        )
        return SharedWithMeAsset(
                asset = fileAsset,
                owner = sharedByInfo.fOwner,
                ownerEmail = sharedByInfo.fOwnerEmail,
                ownerName = sharedByInfo.fOwnerName,
                assetType = "folder",
                resourceUri = uri
        )
    }

    private fun createLocalSharedWithMeFileAsset(localFile: File): SharedWithMeAsset {
        // The asset is built from the file on disk. The owner and share date come from the
        // database, or from the parsed path when no row exists.
        val fileInfo = FileManager.getInstance().createFileInfoFromLocalFile(localFile, false)
        val fileAsset = fileInfo.toFileAsset()
        val (owner, ownerEmail, ownerName, sharedDate) = getSharedByDataForLocalFile(localFile)

        val isDirectory = fileInfo.isDirectory
        val fileType = if (isDirectory) FileType.DIRECTORY else FileType.DEFAULT

        val (storageType, storage) = LocalPathParser(localFile.absolutePath, fileType).storageComponents
        // The uri is composed with the file kind even for directories; only assetType below tells
        // the two apart.
        val uri = Paths.composeSharedWithMeResourceUri(owner, storageType, storage,
                "file")!!
        val assetWithUri = fileAsset.copy(storageType = storageType, resourceUri = uri, prefix = storage)
        val filesType = if (isDirectory) "folder" else "file"

        return SharedWithMeAsset(
                asset = assetWithUri,
                assetType = filesType,
                owner = owner,
                ownerEmail = ownerEmail ?: "",
                ownerName = ownerName ?: "",
                dateCreated = sharedDate ?: assetWithUri.serverLastModified,
                resourceUri = uri
        )
    }

    private fun getSharedByDataForLocalFile(localFile: File): SharedByData {
        // Same fallback as for folders: without a stored row, only the owner parsed from the path
        // is known.
        val sharedByInfo = getSharedByInfoForFile(localFile.path)
        ?: SharedByInfo.Builder().withOwner(Paths.parseOwnerFromSharedFilePath(localFile.path)).build()

        val sharedDate = if (sharedByInfo.fDateShared.isPresent) sharedByInfo.fDateShared.get() else null

        return SharedByData(
                owner = sharedByInfo.fOwner,
                ownerEmail = sharedByInfo.fOwnerEmail,
                ownerName = sharedByInfo.fOwnerName,
                sharedDate = sharedDate
        )
    }

    /**
     * At the shared-with-me root, a subfolder lies three components deep (owner, storage, folder,
     * the levels walked by getOwnerStorageFolders); elsewhere it lies one component deep. The
     * parent is quoted so its characters match literally, and it must end with a separator, since
     * [^/]+ follows it directly. Example: parent /s/ and path /s/a/b/c give /s/a.
     */
    private fun getDirectSubfolder(nonInternalLocalPath: String?, nonInternalParent: String): String? {
        val isSharedWithMeRoot = nonInternalParent.equals(Paths.getSharedWithMePath(), ignoreCase = true)
        val quotedParent = Pattern.quote(nonInternalParent)
        val pattern = if (isSharedWithMeRoot) {
            "($quotedParent[^/]+/[^/]+/[^/]+)(/|.*)".toPattern()
        } else {
            "($quotedParent[^/]+)($|/.*$)".toPattern()
        }

        // A null path, or one equal to the parent, has no subfolder. A path the pattern does not
        // match is returned whole.
        if (nonInternalLocalPath != null && nonInternalLocalPath != nonInternalParent) {
            val matcher = pattern.matcher(nonInternalLocalPath)
            return if (matcher.find()) {
                matcher.group(1)
            } else {
                nonInternalLocalPath
            }
        }

        return null
    }

    private fun getSharedByInfoForFolderFromDatabase(folderPath: String): SharedByInfo? {
        return try {
            // The folder becomes a prefix pattern, and the first stored file under it stands for
            // the folder's sharer. No files gives null.
            nomadFilesDao.getFilesFromDirectory("$folderPath%")
                    .map {
                        if (it.isEmpty()) {
                            throw EmptyResultSetException("There are no files.")
                        }
                        getSharedByInfoForFile(it.first().path)
                    }
                    .subscribeOn(Schedulers.io())
                    .blockingGet()
        } catch (resultsError: EmptyResultSetException) {
            null
        }
    }

    private fun getOwnerIdToSharedDateForFile(file: NomadFile): Pair<Long, Long?> {
        return try {
            // Blocks inside the caller's chain. With no SharedWith row for the file, the share
            // date is null and the owner id is still returned.
            sharedWithDao.getSharedDateForFile(file.id)
                    .map { Pair(file.ownerId, it)}
                    .subscribeOn(Schedulers.io())
                    .blockingGet()
        } catch (err: EmptyResultSetException) {
            Pair(file.ownerId, null)
        }
    }

    private fun getIdsForUsers(users: List<User>): Single<List<Long>> {
        // concatMapSingle resolves users one at a time in list order, and callers rely on that
        // order when they read ids[0] and ids[1]. Missing users are added along the way.
        return Observable.fromIterable(users)
                .concatMapSingle { getUserIdOrAdd(it.username!!, it.email, it.fullName) }
                .toList()
    }

    private fun buildFileToInsert(
        sharedLink: String?,
        path: String,
        sharedByInfo: SharedByInfo,
        originalName: String?,
        fileName: String,
        thumbnailLocalPath: String,
        serverModDate: Long,
        storageType: String
    ): Single<NomadFile> {
        // The owner's email and name are passed so that getUserIdOrAdd can add them to an existing
        // row that lacks both.
        val getUserIdsForSharedByInfo = getIdsForUsers(
                listOf(User(
                        -1,
                        sharedByInfo.fOwner,
                        sharedByInfo.fOwnerEmail,
                        sharedByInfo.fOwnerName
                ),
                        User(-1, requireUserLogin())
                )
        )
        // Metadata is named by originalName when given, else fileName. This insert starts when the
        // zip below is subscribed.
        val metadataId = addMetadataForFile(originalName ?: fileName, thumbnailLocalPath)

        // -1 marks the absence of a link and is stored as a null sharedLinkId. A link that is not
        // stored for the user fails the whole zip.
        val getSharedLinkId = if (sharedLink == null) Single.just(-1L) else getSharedLinkId(sharedLink)

        // The row is built only after all three Singles succeed; an error in any one of them fails
        // the insert.
        return Single.zip(getUserIdsForSharedByInfo, metadataId, getSharedLinkId,
            Function3 { ids, metaId, sharedLinkId ->
                NomadFile(
                        id = 0,
                        ownerId = ids[0],
                        path = path,
                        fileName = fileName,
                        serverModifiedDate = serverModDate,
                        userId = ids[1],
                        sharedLinkId = if (sharedLinkId != -1L) sharedLinkId else null,
                        metadataId = metaId,
                        storageType = storageType
                )
            }
        )
    }

    private fun insertFileAsync(
        ownerId: String,
        path: String,
        fileName: String,
        serverModDate: Long,
        localModDate: Long? = null,
        version: String? = null,
        sharedLinkId: Long? = null,
        storageType: String,
        thumbnailLocalPath: String?,
        originalName: String
    ): Single<Long> {
        // Rows for internal storage go to insertRelatedFile and are stored without metadata or a
        // shared link. For every other storage type a thumbnail path is required, or the assertion
        // below throws.
        return if (storageType == "internal") {
            insertRelatedFile(ownerId, path, fileName, serverModDate, localModDate, version, storageType)
        } else {
            val getUserIdsForFileAsset = getIdsForUsers(
                    listOf(
                            User(-1, ownerId),
                            User(-1, requireUserLogin())
                    )
            )
            Single.zip(getUserIdsForFileAsset, addMetadataForFile(originalName, thumbnailLocalPath!!),
                BiFunction { ids, metaId ->
                    NomadFile(
                            id = 0,
                            ownerId = ids[0],
                            path = path,
                            fileName = fileName,
                            serverModifiedDate = serverModDate,
                            localModifiedDate = localModDate,
                            version = version,
                            sharedLinkId = sharedLinkId,
                            userId = ids[1],
                            metadataId = metaId,
                            storageType = storageType
                    )
                }
            ).flatMap {
                // Emits the new row id that insertFile returns.
                nomadFilesDao.insertFile(it)
            }
        }
    }

    /**
     * Only names ending in .vwg are kept when listing internal folders.
     */
    private fun getFilterForInternalSharedWithMeAssets(): FilenameFilter {
        return FilenameFilter { _, s: String -> s.endsWith(".vwg") }
    }

    /**
     * Accepts every name, so the visible shared folder is listed in full.
     */
    private fun noFilter(): FilenameFilter {
        return FilenameFilter { _, _ -> true }
    }

    companion object {
        /**
         * JvmField exposes the date to Java as a plain static field. Long.MAX_VALUE gives the
         * latest representable date, which serves as the fallback for unknown server and share
         * dates.
         */
        @JvmField
        val DEFAULT_SERVER_DATE = Date(Long.MAX_VALUE)
    }
}
