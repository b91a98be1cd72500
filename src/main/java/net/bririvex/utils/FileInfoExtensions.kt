
/*
 * Permission checks for items in a file list: each single-item check combines validity flags,
 * ownership from the resource URI, mount state and the file type guessed from the name, and each
 * list version requires every item to pass. It also converts a FileInfo into the FileAsset API
 * model and copies size, date and thumbnail onto another FileInfo.
 */
package net.bririvex.utils

import net.bririvex.utils.Paths.equalsIgnorePathSeparators
import net.bririvex.genericutils.extractOwnerFromResourceUri
import net.bririvex.nomad.data.FileInfo
import net.bririvex.nomad.data.VwxFileInfo
import net.bririvex.nomad.data.api.retrofit.models.FileAsset
import net.bririvex.nomad.database.LocalFilesDataSource
import net.bririvex.nomad.session.Session
import net.bririvex.utils.extensions.areValid

object FileInfoExtensions {

@JvmStatic
fun FileInfo.canShare(): Boolean =
    isValid() && isOwnedByCurrentUser()

@JvmStatic
fun FileInfo.canShareLink(): Boolean =
    isValid() && isOwnedByCurrentUser()

@JvmStatic
fun FileInfo.canDelete(): Boolean =
    isValid() && !isMountedRoot()

@JvmStatic
fun FileInfo.canProcessPdf(): Boolean =
    FileInfoUtils.getFileTypeFromName(
        name
    ) == FileInfo.FILETYPE.BRIRIVEX && isValid()

// Bririvex files can only be downloaded when they carry a 3D project
@JvmStatic
fun FileInfo.canDownload(): Boolean {
    val isBririvexFile =
        FileInfoUtils.getFileTypeFromName(name) == FileInfo.FILETYPE.BRIRIVEX
    // The cast runs only when the name gives a Bririvex type, because && short-circuits, so
    // such items must be VwxFileInfo.
    return !isDirectory() && isValid() && !(isBririvexFile && !(this as VwxFileInfo).has3dProject())
}

@JvmStatic
fun FileInfo.canGenerate3dModel(): Boolean {
    return FileInfoUtils.getFileTypeFromName(
        name
    ) == FileInfo.FILETYPE.BRIRIVEX && isValid()
}

@JvmStatic
fun FileInfo.canStartPhotogrammetryJob(): Boolean {
    // Folders qualify whatever their name, as long as their flags are valid; files qualify only
    // when their name maps to an image type.
    if (isValid() && (FileInfoUtils.getFileTypeFromName(name) == FileInfo.FILETYPE.IMAGE || isDirectory)) {
        return true
    }

    return false
}

@JvmStatic
fun FileInfo.isMountedRoot(): Boolean {
    // When ownerInfo or its mount point is missing, mountPath is null and the item is never
    // treated as the mounted root.
    val mountPath = this.ownerInfo?.mountPoint?.mountPath
    val isMounted = this.flags?.isMounted ?: false
    return isMounted && mountPath != null && storagePrefix.equalsIgnorePathSeparators(
        mountPath
    )
}

@JvmStatic
fun FileInfo.isValid(): Boolean {
    return flags.areValid()
}

@JvmStatic
fun FileInfo.replaceFileDataInOther(other: FileInfo?): Unit? =
    other?.run {
        fileSize = this@replaceFileDataInOther.fileSize
        lastModDate = this@replaceFileDataInOther.lastModDate
        fileThumbnailURL = this@replaceFileDataInOther.fileThumbnailURL
    }

/**
 * Nested versions and related items are converted with convertRelated false, so they get empty
 * lists and no sharing info, and the recursion stops after one level.
 */
@JvmStatic
fun FileInfo.toFileAsset(convertRelated: Boolean = true): FileAsset = FileAsset(
    versionId = version,
    thumbnail = fileThumbnailURL,
    storageType = storageType,
    size = fileSize,
    resourceUri = resourceUri,
    downloadUrl = downloadURL,
    exists = exists,
    isNameValid = isNameValid,
    serverLastModified = serverModDate ?: LocalFilesDataSource.DEFAULT_SERVER_DATE,
    name = name,
    prefix = storagePrefix,
    previousVersions = if (convertRelated) previousVersions.map { it.toFileAsset(false) } else emptyList(),
    related = if (convertRelated) related.map { it.toFileAsset(false) } else emptyList(),
    id = id?.toLong() ?: 0L,
    thumbnail3d = thumbnail3d,
    fullSize = fullSize,
    flags = flags,
    fileType = serverfileType,
    sharingInfo = if (convertRelated) sharingInfo else null,
    null,
    ownerInfo = ownerInfo
)

/**
 * On an empty list, all returns true, so this and each list check below allow the action when
 * nothing is selected.
 */
@JvmStatic
fun canShareItems(items: List<FileInfo>): Boolean = items.all { it.canShare() }

@JvmStatic
fun canShareLinkForItems(items: List<FileInfo>): Boolean = items.all { it.canShareLink() }

@JvmStatic
fun canDeleteItems(items: List<FileInfo>): Boolean = items.all { it.canDelete() }

@JvmStatic
fun canDownloadItems(items: List<FileInfo>): Boolean = items.all { it.canDownload() }

@JvmStatic
fun canProcessPdfForItems(items: List<FileInfo>): Boolean = items.all { it.canProcessPdf() }

@JvmStatic
fun canGenerate3dForItems(items: List<FileInfo>): Boolean = items.all { it.canGenerate3dModel() }

// Allowed for a single folder on its own, or for files only when each of them qualifies
@JvmStatic
fun canStartPhotogrammetryForItems(items: List<FileInfo>): Boolean {
    val (directories, files) = items.partition { it.isDirectory }
    return when {
        // A lone folder passes without its flags being checked. One folder plus one image hits the
        // next branch and fails, as do two folders. An empty list reaches else and returns true.
        directories.size == 1 && files.isEmpty() -> true
        directories.isNotEmpty() -> false
        !files.all { it.canStartPhotogrammetryJob() } -> false
        else -> true
    }
}

@JvmStatic
fun FileInfo.isOwnedByCurrentUser(): Boolean {
    // Ownership is decided only by the owner part of resourceUri matching the session user's
    // login.
    return extractOwnerFromResourceUri(resourceUri) == Session.requireUser().login
}
}
