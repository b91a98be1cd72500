/*
 * Declares the data-access contract for file metadata, built on DownloadsRepository: lookups by
 * resource URI or local path, name-existence checks, directory bookkeeping, merging of local and
 * server entries, and tracking of local files waiting to upload. Remote work returns observables.
 * Asset versions come back as RxJava 2 Observables, while folder loading and refresh use RxJava 1
 * rx.Observable, so callers must subscribe with the library that matches each method.
 */
package net.bririvex.nomad.data

import io.reactivex.Observable
import java.io.File
import net.bririvex.nomad.data.api.retrofit.models.FileAsset
import net.bririvex.nomad.data.download.DownloadsRepository

interface Repository : DownloadsRepository {
    fun getAllFiles(prefix: String): MutableList<FileInfo>
    /**
     * The single-argument overload takes only the prefix; this overload adds a flag for whether
     * directory entries are included in the result.
     */
    fun getAllFiles(prefix: String, includeDirectories: Boolean): MutableList<FileInfo>
    fun getFileInfo(resourceUri: String): FileInfo?
    fun getFileInfoByLocalPath(localPath: String): FileInfo?
    fun getFileInfoByLocalPath(localPath: String, includeDirectory: Boolean): FileInfo?
    fun updateSharingInfo(newFileInfo: FileInfo): FileInfo
    fun refreshFileInfo(fileInfo: FileInfo): FileInfo
    fun isFileLocal(fileInfo: FileInfo): Boolean
    fun doesFullFileNameExists(prefix: String, fileName: String): Boolean
    fun folderNameExists(prefix: String, fileName: String): Boolean
    fun doesShortFilenameExists(prefix: String, fileName: String): Boolean
    fun isFolderInDictionary(folderPrefix: String): Boolean
    fun addNewDirectory(fileInfo: FileInfo)
    fun deleteDirectory(path: String)
    /**
     * Returns an RxJava 2 stream of the asset for the given resource URI, with three boolean flags
     * passed through to the implementation.
     */
    fun getLatestAssetVersion(resourceUri: String, isDirectory: Boolean, forceUpdate: Boolean, shouldRequestRelated: Boolean): Observable<FileAsset>
    fun loadFileList(folderResourceUri: String): rx.Observable<FileManager.REFRESH_STATE>
    fun refreshFileListForFolder(folderResourceUri: String): rx.Observable<FileManager.REFRESH_STATE>
    fun clear()
    fun doesFileExists(localPath: String, fileName: String): Boolean
    fun iterateLocalFiles(prefix: String)
    fun addPdfToLocalFilesPendingUpload(destFile: File, destinationFolderPath: String)
    fun addToLocalFilesPendingUpload(destFile: File, destinationFolderPath: String)
    fun mergeLocalAndServerFilesWithPrefix(prefix: String)
    fun onGoogleDriveAccessRevoked()
    fun onDropboxAccessRevoked()
    fun addToDatabase(fileInfo: FileInfo): Long
    fun createFileInfoFromServerResponse(responsefileInfo: FileInfo): FileInfo
    fun createRelatedFileInfoFromServerResponse(responsefileInfo: FileInfo): FileInfo
    fun removeFileInfo(newFileInfo: FileInfo)
}
