/*
 * Compares the locally stored records of a shared link with the server's current listing of it.
 * collectNonExistingFilesInFolder streams the files stored under a shared link id and keeps those
 * under the folder's path that appear neither in the folder's file list nor under any of its
 * subfolder prefixes. checkSharedLinkFileForNewVersion loads the stored record for one file by its
 * prefix and reports true when the server modification time differs. Failing that, it reports true
 * when the related files of the type that matters differ in count or time. The class holds no
 * state and works only on its arguments.
 */
package net.bririvex.nomad.sharedwithme.data

import io.reactivex.Single
import io.reactivex.schedulers.Schedulers

import net.bririvex.genericutils.getLastPathComponent
import net.bririvex.nomad.data.FileInfo
import net.bririvex.nomad.data.api.retrofit.models.FileAsset
import net.bririvex.nomad.data.api.retrofit.models.sharedlink.SharedLinkFile
import net.bririvex.nomad.data.api.retrofit.models.sharedlink.SharedLinkFolder
import net.bririvex.nomad.database.LocalFilesDataSource
import net.bririvex.nomad.database.entities.NomadFile
import net.bririvex.nomad.database.entities.SharedLink
import net.bririvex.utils.FileInfoUtils
import net.bririvex.utils.Paths.sharedLinkResourceUriIsInRoot
import net.bririvex.utils.extensions.composeSharedLinkAssetDatabaseName

class SharedLinkNewVersionComponent {

    /**
     * Example: folder prefix "Docs/" with subfolder prefix "Docs/Sub/"; a stored file at
     * "Docs/Sub/a" is kept out by the subfolder test, while a stored "Docs/old" missing from the
     * file list is collected. If nothing qualifies, the result is an empty list.
     */
    fun collectNonExistingFilesInFolder(localDataSource: LocalFilesDataSource, sharedLinkFolder: SharedLinkFolder, sharedLinkId: Long): Single<List<NomadFile>> {
        return localDataSource.getFilesWithSharedLinkId(sharedLinkId)
            .flattenAsObservable { files -> files }
            .filter { file -> fileIsInFolder(file.path, sharedLinkFolder) }
            .filter { file -> persistedFileDoesNotExistOnTheServer(file, sharedLinkFolder) }
            .toList()
    }

    fun checkSharedLinkFileForNewVersion(localDataSource: LocalFilesDataSource, sharedLinkFile: SharedLinkFile, sharedLink: SharedLink): Single<Boolean> {
        // The stored record is found by using the asset's prefix as its path, and the subscription
        // to that lookup starts on the io scheduler.
        return localDataSource.getFileWithSharedLinkIdAndPath(sharedLink.id, sharedLinkFile.asset.prefix)
            .subscribeOn(Schedulers.io())
            .flatMap {
                persistedLinkIsDifferent(localDataSource, it, sharedLinkFile)
            }
    }

    private fun persistedLinkIsDifferent(
        localDataSource: LocalFilesDataSource,
        nomadFile: NomadFile,
        sharedLinkFile: SharedLinkFile
    ): Single<Boolean> =
        if (datesModifiedAreDifferent(nomadFile, sharedLinkFile.asset)) {
            Single.just(true)
        } else {
            localDataSource.getRelatedFiles(nomadFile.id)
                .flatMapSingle { relatedFilesList ->
                    if (relatedAreDifferent(relatedFilesList, sharedLinkFile)) {
                        Single.just(true)
                    } else {
                        Single.just(false)
                    }
                }
        }

    private fun relatedAreDifferent(
        relatedEntities: List<NomadFile>,
        sharedLinkFile: SharedLinkFile
    ): Boolean {
        // The type comes from the asset's name, not from the stored record, so it decides which
        // related files are compared.
        val sharedFileType = FileInfoUtils.getFileTypeFromName(sharedLinkFile.asset.name)
        val sharedFileIsBririvex = sharedFileType == FileInfo.FILETYPE.BRIRIVEX
        val sharedFileIsPDF = sharedFileType == FileInfo.FILETYPE.PDF

        // Only Bririvex files compare their 3D project related files, and only PDFs compare
        // their snap or measurement related files. Any other type reports its related files as
        // unchanged.
        return (sharedFileIsBririvex && relatedSpecificFilesAreDifferent(relatedEntities, sharedLinkFile.asset.related) { name -> isVw3DProject(name) })
                ||
                (sharedFileIsPDF && relatedSpecificFilesAreDifferent(relatedEntities, sharedLinkFile.asset.related) { name -> isSnapOrMeasure(name) })
    }

    private fun relatedSpecificFilesAreDifferent(
        relatedEntities: List<NomadFile>,
        relatedFileAssets: List<FileAsset>,
        isOfSpecificFileType: (String) -> Boolean
    ): Boolean {
        // Stored entries are filtered by the last component of their path and server assets by
        // name, so both sides use the same type test.
        val persistedRelated = relatedEntities.filter { relatedFileEntity -> isOfSpecificFileType(getLastPathComponent(relatedFileEntity.path)) }
        val newRelated = relatedFileAssets.filter { fileAsset -> isOfSpecificFileType(fileAsset.name) }

        // Example: 2 stored snaps against 3 on the server gives true from the count alone. With
        // equal counts, a replaced asset still shows up, because its stored entry finds no match.
        return persistedRelated.size != newRelated.size ||
                persistedRelated.any { persistedEntityHasDifferentDateModified(it, newRelated) }
    }

    private fun isSnapOrMeasure(fileName: String): Boolean {
        val type = FileInfoUtils.getFileTypeFromName(fileName)
        return type == FileInfo.FILETYPE.SNAP || type == FileInfo.FILETYPE.MEASUREMENT
    }

    private fun isVw3DProject(fileName: String): Boolean {
        return FileInfoUtils.getFileTypeFromName(fileName) == FileInfo.FILETYPE.VW_3D_PROJECT
    }

    private fun persistedEntityHasDifferentDateModified(
        relatedProjectEntity: NomadFile,
        relatedProjectFileAssets: List<FileAsset>
    ): Boolean {
        val persistedItem =
            relatedProjectFileAssets.find { asset -> asset.composeSharedLinkAssetDatabaseName() == relatedProjectEntity.fileName }
        return persistedItem == null || datesModifiedAreDifferent(relatedProjectEntity, persistedItem)
    }

    private fun datesModifiedAreDifferent(nomadFile: NomadFile, fileAsset: FileAsset): Boolean {
        // Date.time is epoch milliseconds, so the stored value must use the same unit for equal
        // instants to compare equal.
        return nomadFile.serverModifiedDate != fileAsset.serverLastModified.time
    }

    private fun persistedFileDoesNotExistOnTheServer(nomadFile: NomadFile, sharedLinkFolder: SharedLinkFolder): Boolean {
        // A file counts as still on the server if it is listed in this folder or sits under any
        // subfolder prefix. Files inside subfolders are not checked one by one here.
        return fileIsNotInTheCurrentFolder(nomadFile, sharedLinkFolder)
                && fileIsNotInAnyOfTheSubfolders(nomadFile.path, sharedLinkFolder)
    }

    private fun fileIsNotInTheCurrentFolder(nomadFile: NomadFile, sharedLinkFolder: SharedLinkFolder): Boolean {
        // A listing matches only when both the path equals the asset prefix and the stored name
        // equals the composed database name.
        return sharedLinkFolder.asset.files.none { asset ->
            nomadFile.path.equals(asset.prefix)
                    && nomadFile.fileName == asset.composeSharedLinkAssetDatabaseName()
        }
    }

    private fun fileIsNotInAnyOfTheSubfolders(path: String, sharedLinkFolder: SharedLinkFolder): Boolean {
        // With no subfolders this is always true.
        return sharedLinkFolder.asset.subFolders.map { it.prefix }.none { subFolderPrefix -> path.startsWith(subFolderPrefix) }
    }

    private fun fileIsInFolder(filePath: String, sharedLinkFolder: SharedLinkFolder): Boolean {
        // A folder at the link root is matched by "name/" instead of its prefix. For example, a
        // root folder "Plans" takes every stored path starting with "Plans/".
        return filePath.startsWith(
            if (sharedLinkResourceUriIsInRoot(sharedLinkFolder.asset.resourceUri)) {
                "${sharedLinkFolder.asset.name}/"
            } else {
                sharedLinkFolder.asset.prefix
            }
        )
    }

}
