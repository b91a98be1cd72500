
/*
 * Turns local files and server responses into FileInfo and FileAsset data and sorts them into
 * kinds by name. Physical files are wrapped by the factory and sorted. File names map to a
 * FILETYPE by their ending. A master file's related files are matched by name, converted through
 * the FileManager singleton and keyed by that type. Server folders are fetched through the API
 * client, bridged to an RxJava 2 Flowable and narrowed to image assets, from which counts and
 * paths are derived.
 */
package net.bririvex.utils

import net.bririvex.utils.FileInfoExtensions.toFileAsset
import net.bririvex.utils.FileInfoExtensions.isValid
import hu.akarnokd.rxjava.interop.RxJavaInterop
import io.reactivex.Flowable
import java.io.File
import java.util.Locale
import java.util.regex.Pattern
import net.bririvex.nomad.data.FileInfo
import net.bririvex.nomad.data.FileInfo.FILETYPE
import net.bririvex.nomad.data.FileManager
import net.bririvex.nomad.data.api.APIClientFactory
import net.bririvex.nomad.data.api.retrofit.models.FileAsset
import net.bririvex.nomad.data.api.retrofit.models.FolderAsset
import net.bririvex.nomad.data.fileinfo.FileInfoComparator
import net.bririvex.nomad.data.fileinfo.FileInfoFactory
import net.bririvex.utils.extensions.isImage

object FileInfoUtils {

@JvmStatic
fun getFileInfosForFiles(filesInDir: List<File>, fileManager: FileManager): List<FileInfo> {
    // Files for which the factory returns null are dropped, so the result can be shorter than the
    // input; the order comes only from FileInfoComparator.
    val detectedFileInfos = filesInDir.mapNotNull { FileInfoFactory.createFileInfoForPhysicalFile(it, fileManager) }
    return detectedFileInfos.sortedWith(FileInfoComparator())
}

@JvmStatic
fun buildLocalPath(fileInfo: FileInfo, isRelated: Boolean): String {
    // An invalid FileInfo yields an empty string instead of a composed path.
    return if (fileInfo.isValid()) {
        Paths.composeLocalFilePath(fileInfo.resourceUri, fileInfo.storagePrefix, isRelated)
    } else ""
}

/**
 * Related files live beside the user folder: a user folder of /a/files gives /a/files-internal.
 */
@JvmStatic
fun getRootFolder(isRelated: Boolean): String =
    if (isRelated) Paths.userFilesDirectory() + "-internal" else Paths.userFilesDirectory()

@JvmStatic
fun getUpdatedFileInfo(newInfo : FileInfo, oldInfo : FileInfo) : FileInfo {
    // Copies these fields onto oldInfo in place and returns that same object; every field not
    // assigned here keeps oldInfo's value.
    oldInfo.serverModDate = newInfo.serverModDate
    oldInfo.lastModDate = newInfo.lastModDate
    oldInfo.version = newInfo.version
    oldInfo.related = newInfo.related
    oldInfo.relatedFiles = newInfo.relatedFiles
    oldInfo.fileSize = newInfo.fileSize
    oldInfo.fileThumbnailURL = newInfo.fileThumbnailURL
    oldInfo.sharingInfo = newInfo.sharingInfo

    return oldInfo
}


@JvmStatic
fun getFileTypeFromName(name: String): FILETYPE {
    fun String.extensionIs(extension: String): Boolean {
        return this.lowercase(Locale.getDefault()).endsWith(extension)
    }

    // The first matching branch wins and matching ignores case, so "Plan.XML.ZIP" is MEASUREMENT
    // and "House.vwx.png" ends in png and is IMAGE, not BRIRIVEX.
    return when {
        name.extensionIs(".vwx") || name.extensionIs(".vwxp") || name.extensionIs(".vwxw") -> FILETYPE.BRIRIVEX

        name.extensionIs(".vgx")  -> FILETYPE.VW_VGX
        name.extensionIs(".vwg") -> FILETYPE.VW_3D_PROJECT

        name.extensionIs(".vwsnap") -> FILETYPE.SNAP
        name.extensionIs(".xml.zip") -> FILETYPE.MEASUREMENT
        name.extensionIs(".pdf") -> FILETYPE.PDF
        name.extensionIs("jpeg")
                || name.extensionIs("jpg")
                || name.extensionIs("png") -> FILETYPE.IMAGE
        name.extensionIs("avi")
                || name.extensionIs("mp4")
                || name.extensionIs("mov") -> FILETYPE.VIDEO
        name.extensionIs("txt") -> FILETYPE.TEXT
        else -> {FILETYPE.GENERAL}
    }


}

/**
 * Returns the canonical lowercase extension for any casing of the name, or null for names without
 * a Bririvex extension.
 */
@JvmStatic
fun getVWFileExtensionByName(fileName: String): String? {
    // Matching ignores case, so "Plan.VWXP" gives ".vwxp"; branch order doesn't matter because no
    // name can end in two of these endings.
    return when {
        fileName.endsWith(".vwx", ignoreCase = true) -> ".vwx"
        fileName.endsWith(".vwxw", ignoreCase = true) -> ".vwxw"
        fileName.endsWith(".vwxp", ignoreCase = true) -> ".vwxp"
        else -> null
    }
}

/**
 * Null or empty input gives an empty map. For master "House", "House.vwg" maps to VW_3D_PROJECT
 * and "House.png" to IMAGE; a "House.vwx.png" is IMAGE as well, and toMap keeps whichever IMAGE
 * came later in the list.
 */
@JvmStatic
fun transformRelatedListToRelatedMap(masterFileShortName: String, relatedFiles: List<FileInfo>?): Map<FileInfo.FILETYPE, FileInfo> =
        if (relatedFiles.isNullOrEmpty())
            emptyMap()
            else relatedFiles
                .filter { isRelatedFileForPdf(it.name, masterFileShortName) || isRelatedFileFor3dProject(it.name, masterFileShortName) }
                .map { relatedFile ->
                    val relatedModel = FileManager.getInstance().createRelatedFileInfoFromServerResponse(relatedFile)
                    getFileTypeFromName(relatedModel.name) to relatedModel }
                    .toMap()

/**
 * Unlike getFileTypeFromName, this check is case-sensitive: the name must end in the exact
 * lowercase ending and equal the master name once that ending is stripped.
 */
private fun isRelatedFileFor3dProject(relatedModelName: String, masterFileShortName: String) = masterFileShortName == removeRelatedExtensionFor3d(relatedModelName)
        && (relatedModelName.endsWith(".vwg") || relatedModelName.endsWith(".vwx.png"))

private fun isRelatedFileForPdf(relatedModelName: String, masterFileShortName: String) = masterFileShortName == removeRelatedExtensionForPdf(relatedModelName)
        && (relatedModelName.endsWith(".vwsnap") || relatedModelName.endsWith(".xml.zip") || relatedModelName.endsWith(".png"))

private fun removeRelatedExtensionFor3d(relatedName: String): String {
    // Pattern.quote keeps the dots literal and "$" anchors each removal to the end; the two
    // removals run in turn, so "A.vwx.png.vwg" strips to "A".
    return relatedName.replace(Regex(Pattern.quote(".vwg") + "$"), "").replace(Regex(Pattern.quote(".vwx.png") + "$"), "")
}
private fun removeRelatedExtensionForPdf(relatedName: String): String {
    return relatedName.replace(Regex(Pattern.quote(".vwsnap") + "$"), "")
            .replace(Regex(Pattern.quote(".xml.zip") + "$"), "")
            .replace(Regex(Pattern.quote(".png") + "$"), "")
}

/**
 * Maps the folder response body to its files and keeps those that isImage accepts, emitting one
 * filtered list per emission of the API call.
 */
@JvmStatic
fun getImagesInFolder(directoryResourceUri: String): Flowable<List<FileAsset>> =
        RxJavaInterop.toV2Flowable(APIClientFactory.getAPIClient().folder(directoryResourceUri))
                .map<FolderAsset> { it.body() }
                .map<List<FileAsset>> { folder -> folder.files.filter { it.isImage() } }

@JvmStatic
fun getImagesCountForFolder(directoryResourceUri: String) = getImagesInFolder(directoryResourceUri).map { it.size }

@JvmStatic
fun getFileInfoPaths(files: List<FileAsset>): List<String> = files.map { it.prefix }

@JvmStatic
fun getImagesPathsInFolder(directoryResourceUri: String): Flowable<List<String>> =
    getImagesInFolder(directoryResourceUri).map { getFileInfoPaths(it) }

@JvmStatic
fun toFileAssets(fileInfos: List<FileInfo>): List<FileAsset> = fileInfos.map { it.toFileAsset() }
}
