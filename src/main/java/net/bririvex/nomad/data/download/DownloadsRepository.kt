package net.bririvex.nomad.data.download

import io.reactivex.Single
import java.io.File
import java.util.Date
import net.bririvex.nomad.data.FileInfo
import net.bririvex.nomad.data.api.retrofit.models.FileAsset
import net.bririvex.nomad.data.fileinfo.FileInfoFactory
import net.bririvex.nomad.database.LocalFilesDataSource
import net.bririvex.nomad.thumbnails.ThumbnailUtils
import net.bririvex.utils.FileInfoUtils
import net.bririvex.utils.Paths
import net.bririvex.utils.deleteFileAndParentEmptyFolders
import net.bririvex.utils.extensions.getLocalFilePath

/**
 * Default methods here send all database work through localDataSource, so an implementation only
 * has to supply that source and the local path lookup.
 */
interface DownloadsRepository {

    /**
     * This implementation needs to return an instance of LocalDataSource implementation
     */
    val localDataSource : LocalFilesDataSource

    fun getFileAssetByLocalPath(localPath: String): FileAsset?

    fun getFileId(filePath : String, fileName : String) = localDataSource.getFileId(filePath, fileName)

    /**
     * Insert a fileAsset to local database
     * Thumbnails and 3D models are passed as nulls.
     */
    fun insertFileAssetToDatabase(asset: FileAsset) {
        // The server modification time is stored as epoch milliseconds, and the two trailing nulls
        // leave thumbnail and 3D model unset.
        localDataSource.insertFile(
                asset.getLocalFilePath(),
                asset.name,
                asset.serverLastModified.time,
                null,
                null
        )
    }

    /**
     * Update a fileAsset information in local database
     */
    fun updateFile(
            dbFileID: Long,
            serverLastModified: Date,
            localLastModified: Date,
            versionId: String
    ) {
        localDataSource.updateFile(
                dbFileID,
                serverLastModified,
                localLastModified,
                versionId
        )
    }

    /**
     * Delete a local file locally and its related files. Also clears thumbnails and removes the file from local database
     */
    fun deleteLocalFile(fileInfo: FileInfo): Single<Int>{
        return deleteLocalFile(
                fileInfo.name,
                fileInfo.localFilePath,
                fileInfo.thumbnail3d,
                fileInfo.fileThumbnailURL,
                fileInfo.isDirectory
        )
    }

    /**
     * Delete a local file locally and its related files. Also clears thumbnails and removes the file from local database
     */
    fun deleteLocalFile(
            name: String,
            localFilePath: String,
            thumbnail3d: String?,
            fileThumbnailURL: String?,
            isDirectory: Boolean
    ) : Single<Int> {
        // Delete local file first
        deleteFileAndParentEmptyFolders(localFilePath)

        // If pdf, delete its measurement and snap files and their parent folders.
        if (FileInfoUtils.getFileTypeFromName(name) === FileInfo.FILETYPE.PDF) {
            // Measurement and snap files are only removed for PDFs, and both paths are derived
            // from the name plus the document's local path.
            deleteFileAndParentEmptyFolders(Paths.getMeasurementPathForFile(name, localFilePath))
            deleteFileAndParentEmptyFolders(Paths.getSnapPathForFile(name, localFilePath))
        }

        // Only the database delete uses the case-corrected path; the file system deletions above
        // use localFilePath exactly as given.
        val filePath = Paths.getPathCorrectCase(localFilePath)

        // clear thumbnails
        ThumbnailUtils.clearThumbnails(name, isDirectory, localFilePath, thumbnail3d, fileThumbnailURL)

        // and finally from local database
        return localDataSource.deleteFileFromDatabase(name, filePath)
    }

    fun createFileInfoFromLocalFile(file: File, isRelated: Boolean) : FileInfo {
        val path = file.absolutePath
        // The factory builds from the absolute path, then populateFromLocalFile gets the file and
        // localDataSource to fill the rest.
        return FileInfoFactory.createFileInfoFromFilePath(path).apply {
            populateFromLocalFile(file, isRelated, localDataSource)
        }
    }

    /**
     * The default does nothing; implementations may override it.
     */
    fun addNewFileInfo(info: FileInfo) { }
}
