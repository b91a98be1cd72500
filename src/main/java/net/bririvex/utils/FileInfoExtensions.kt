@file:JvmName("FileInfoExtensions")

package net.bririvex.utils

import net.bririvex.genericutils.extractOwnerFromResourceUri
import net.bririvex.nomad.data.FileInfo
import net.bririvex.nomad.data.VwxFileInfo
import net.bririvex.nomad.data.api.retrofit.models.FileAsset
import net.bririvex.nomad.database.LocalFilesDataSource
import net.bririvex.nomad.session.Session
import net.bririvex.utils.extensions.areValid

fun FileInfo.canShare(): Boolean =
    isValid() && isOwnedByCurrentUser()

fun FileInfo.canShareLink(): Boolean =
    isValid() && isOwnedByCurrentUser()

fun FileInfo.canDelete(): Boolean =
    isValid() && !isMountedRoot()

fun FileInfo.canProcessPdf(): Boolean =
    FileInfoUtils.getFileTypeFromName(
        name
    ) == FileInfo.FILETYPE.BRIRIVEX && isValid()

// Bririvex files can only be downloaded when they carry a 3D project
fun FileInfo.canDownload(): Boolean {
    val isBririvexFile =
        FileInfoUtils.getFileTypeFromName(name) == FileInfo.FILETYPE.BRIRIVEX
    // The cast runs only when the name gives a Bririvex type, because && short-circuits, so
    // such items must be VwxFileInfo.
    return !isDirectory() && isValid() && !(isBririvexFile && !(this as VwxFileInfo).has3dProject())
}

fun FileInfo.canGenerate3dModel(): Boolean {
    return FileInfoUtils.getFileTypeFromName(
        name
    ) == FileInfo.FILETYPE.BRIRIVEX && isValid()
}

fun FileInfo.canStartPhotogrammetryJob(): Boolean {
    if (isValid() && (FileInfoUtils.getFileTypeFromName(name) == FileInfo.FILETYPE.IMAGE || isDirectory)) {
        return true
    }

    return false
}

fun FileInfo.isMountedRoot(): Boolean {
    val mountPath = this.ownerInfo?.mountPoint?.mountPath
    val isMounted = this.flags?.isMounted ?: false
    // Only the mount root itself counts, where storagePrefix equals the mount path apart from
    // separator differences.
    return isMounted && mountPath != null && Paths.equalsIgnorePathSeparators(
        storagePrefix,
        mountPath
    )
}

fun FileInfo.isValid(): Boolean {
    return flags.areValid()
}

/**
 * Returns null when other is null and Unit otherwise.
 */
fun FileInfo.replaceFileDataInOther(other: FileInfo?): Unit? =
    other?.run {
        fileSize = this@replaceFileDataInOther.fileSize
        lastModDate = this@replaceFileDataInOther.lastModDate
        fileThumbnailURL = this@replaceFileDataInOther.fileThumbnailURL
    }

/**
 * Nested versions and related items are converted with convertRelated false, so recursion stops
 * one level deep and nested assets carry no versions, related items or sharingInfo. A null id
 * becomes 0 and a null serverModDate becomes the data source default.
 */
fun FileInfo.toFileAsset(convertRelated: Boolean = true) = FileAsset(
    version = version,
    fileThumbnailURL = fileThumbnailURL,
    storageType = storageType,
    fileSize = fileSize,
    resourceUri = resourceUri,
    downloadURL = downloadURL,
    exists = exists,
    isFileTypeValid = isNameValid,
    serverModDate = serverModDate ?: LocalFilesDataSource.DEFAULT_SERVER_DATE,
    name = name,
    storagePrefix = storagePrefix,
    previousVersions = if (convertRelated) previousVersions.map { it.toFileAsset(false) } else emptyList(),
    related = if (convertRelated) related.map { it.toFileAsset(false) } else emptyList(),
    id = id?.toLong() ?: 0L,
    thumbnail3d = thumbnail3d,
    fullSize = fullSize,
    flags = flags,
    serverFileType = serverfileType,
    sharingInfo = if (convertRelated) sharingInfo else null,
    null,
    ownerInfo = ownerInfo
)

/**
 * all() on an empty list is true, so every bulk check here permits an empty selection.
 */
fun canShareItems(items: List<FileInfo>): Boolean = items.all { it.canShare() }

fun canShareLinkForItems(items: List<FileInfo>): Boolean = items.all { it.canShareLink() }

fun canDeleteItems(items: List<FileInfo>): Boolean = items.all { it.canDelete() }

fun canDownloadItems(items: List<FileInfo>): Boolean = items.all { it.canDownload() }

fun canProcessPdfForItems(items: List<FileInfo>): Boolean = items.all { it.canProcessPdf() }

fun canGenerate3dForItems(items: List<FileInfo>): Boolean = items.all { it.canGenerate3dModel() }

// Allowed for a single folder on its own, or for files only when each of them qualifies
fun canStartPhotogrammetryForItems(items: List<FileInfo>): Boolean {
    val (directories, files) = items.partition { it.isDirectory }
    return when {
        // Exactly one folder with no files qualifies. Several folders, or folders mixed with
        // files, do not. An empty list falls through to else and returns true.
        directories.size == 1 && files.isEmpty() -> true
        directories.isNotEmpty() -> false
        !files.all { it.canStartPhotogrammetryJob() } -> false
        else -> true
    }
}

fun FileInfo.isOwnedByCurrentUser(): Boolean {
    return resourceUri.extractOwnerFromResourceUri() == Session.requireUser().login
}
