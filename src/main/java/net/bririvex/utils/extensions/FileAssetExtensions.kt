/*
 * Converts server FileAsset records into local FileInfo and FolderAsset objects, and answers
 * questions about sync state, validity, related 3D projects and download targets. On-device paths
 * come from getLocalFilePath, which either takes the shared-link layout or composes a regular path
 * through Paths; toFileInfo, isSynced and getDownloadData all depend on it. Related assets are
 * classified by the file type FileInfoUtils derives from their names. The same 3D-project lookup
 * picks both the download URL and the version id used in shared-link paths.
 */
@file:JvmName("FileAssetExtensions")

package net.bririvex.utils.extensions

import android.util.Pair
import java.util.Locale
import net.bririvex.genericutils.removeLastPathComponent
import net.bririvex.nomad.data.FileInfo
import net.bririvex.nomad.data.api.retrofit.models.FileAsset
import net.bririvex.nomad.data.api.retrofit.models.Flags
import net.bririvex.nomad.data.api.retrofit.models.FolderAsset
import net.bririvex.nomad.data.download.OngoingDownload
import net.bririvex.nomad.database.LocalFilesDataSource
import net.bririvex.nomad.notifications.data.file.JobCompletedFilePayloadData
import net.bririvex.nomad.session.Session
import net.bririvex.nomad.sharedlinks.getVersionIdWithReplacedForbiddenSymbols
import net.bririvex.utils.FileInfoUtils
import net.bririvex.utils.NomadConstants
import net.bririvex.utils.Paths
import net.bririvex.utils.FileInfoExtensions.isValid
import net.bririvex.utils.Paths.isDownloadUrlForSharedLink

const val VGX = "VGX"
/**
 * Matched against the fileType of job results and related assets when 3D processing output is
 * merged in copyWithProcess3DCompletedData.
 */
const val VWG = "VWG"

/**
 * Top-level conversion: related lists are converted as well, and the asset is not treated as
 * related when its local path is built.
 */
fun FileAsset.toFileInfo(convertRelated: Boolean = true): FileInfo = toFileInfo(convertRelated, false)

/**
 * Related assets are converted without their own related lists and with isRelated set, which
 * changes how composeLocalFilePath builds their directory.
 */
fun FileAsset.toRelatedFileInfo(): FileInfo = toFileInfo(false, true)

/**
 * convertRelated bounds the recursion to one level: previous versions go through the public
 * one-argument overload with convertRelated false, and related assets go through
 * toRelatedFileInfo.
 */
private fun FileAsset.toFileInfo(convertRelated: Boolean = true, isRelated: Boolean): FileInfo {
    val info = FileInfo()

    info.version = this.versionId
    info.fileThumbnailURL = this.thumbnail
    info.storageType = this.storageType
    info.fileSize = this.size
    info.resourceUri = this.resourceUri
    info.downloadURL = this.downloadUrl
    info.exists = this.exists
    info.setIsNameValid(this.isNameValid)
    info.serverModDate = this.serverLastModified
    info.name = this.name
    info.storagePrefix = this.prefix

    if (convertRelated) info.previousVersions = this.previousVersions.map { it.toFileInfo(false) }
    if (convertRelated) info.related = this.related.map { it.toRelatedFileInfo() }
    if (convertRelated) info.relatedFiles = this.createRelatedFilesFromRelated()

    info.id = this.id.toInt()
    info.thumbnail3d = this.thumbnail3d
    info.fullSize = this.fullSize
    info.flags = this.flags
    info.serverfileType = this.fileType
    info.sharingInfo = this.sharingInfo

    // Must follow the flags assignment, because info.isValid() reads the FileInfo just populated;
    // guest sessions and invalid flags both get an empty path.
    info.localFilePath = if (Session.type != Session.Type.GUEST && info.isValid()) this.getLocalFilePath(isRelated) else ""
    // Derived from the path set above, so an empty local path yields whatever
    // removeLastPathComponent returns for an empty string.
    info.folderPrefix = removeLastPathComponent(info.localFilePath)
    info.shortName = Paths.getShortNameFromFileName(info.name)

    info.ownerInfo = this.ownerInfo

    return info
}

/**
 * Positional arguments must follow FolderAsset's constructor order; the nulls and empty lists fill
 * fields that FileAsset does not carry.
 */
fun FileAsset.toFolderAsset(): FolderAsset = FolderAsset(null,
        this.exists,
        emptyList(),
        this.isNameValid,
        this.name,
        null,
        this.prefix,
        this.resourceUri,
        this.storageType,
        emptyList(),
        this.sharingInfo,
        this.flags,
        this.ownerInfo
)

/**
 * Invalid flags give an empty path; shared-link resource URIs go under the user's links directory;
 * anything else gets a directory built from resourceUri, prefix and isRelated, with the name
 * appended.
 */
fun FileAsset.getLocalFilePath(isRelated: Boolean = false): String = when {
    !this.isValid -> ""
    this.resourceUri.isDownloadUrlForSharedLink() -> this.composeSharedLinkAssetLocalPath()
    else -> Paths.run {
        val localFilesDirPath = composeLocalFilePath(this@getLocalFilePath.resourceUri, this@getLocalFilePath.prefix, isRelated)
        composeInternalPathForBririvexFiles(this@getLocalFilePath.name, localFilesDirPath)
    }
}

/**
 * Checks if the database contains the file downloaded and the last modification dates match
 * @return true if file present and updated
 */
fun FileAsset.isSynced(localFilesDataSource: LocalFilesDataSource): Boolean = Paths.run {
    // One case-corrected path is used for the disk check and for both database lookups.
    val path = getPathCorrectCase(this@isSynced.getLocalFilePath())

    // Evaluation short-circuits, so the database is only queried when the file is on disk, and the
    // stored server date must equal serverLastModified exactly.
    doesFileExistOnDisk(path) &&
            localFilesDataSource.isFileDownloaded(path, this@isSynced.name) &&
            this@isSynced.serverLastModified == localFilesDataSource.getServerLastModifiedOrDefault(path, this@isSynced.name)
}

/**
 * Extensions are tried in NomadConstants.EXTENSIONS order against the lowercased name but cut from
 * the original, so "Plan.PDF" becomes "Plan" if ".pdf" is listed; with no match the name is
 * returned unchanged.
 */
fun FileAsset.getShortName(): String {
    NomadConstants.EXTENSIONS.forEach { ext ->
        if (this.name.lowercase(Locale.getDefault()).endsWith(ext)) return this.name.substring(startIndex = 0, endIndex = this.name.length - ext.length)
    }
    return this.name
}

/**
 * Delegates to Flags?.areValid, so an asset with null flags counts as valid.
 */
val FileAsset.isValid: Boolean get() = this.flags.areValid()

/**
 * True only for a BRIRIVEX-type name with no related asset whose name maps to VW_3D_PROJECT.
 */
fun FileAsset.mustGenerate3d(): Boolean = with(this) {
    return FileInfoUtils.getFileTypeFromName(this.name) == FileInfo.FILETYPE.BRIRIVEX && has3dProject() == false }

/**
 * An empty related list gives false.
 */
fun FileAsset.has3dProject(): Boolean = with(this) {
    return this.related.map { FileInfoUtils.getFileTypeFromName(it.name) }.any { it == FileInfo.FILETYPE.VW_3D_PROJECT }
}

/**
 * Returns the first related asset whose name maps to VW_3D_PROJECT, or null.
 */
fun FileAsset.get3dProjectAsset(): FileAsset? = with(this) {
    return this.related.find { FileInfoUtils.getFileTypeFromName(it.name) == FileInfo.FILETYPE.VW_3D_PROJECT }
}

fun FileAsset.copyWithProcess3DCompletedData(data: JobCompletedFilePayloadData): FileAsset = data.run {
    // first throws NoSuchElementException when no result has fileType VWG.
    val vwg3D = results.first { it.data.fileType == VWG }
    // With related [A(VWG), B(PDF)] the result is [vwg3D.data, B]; with an empty related list it
    // is just [vwg3D.data].
    val newRelated = vwg3D.data.let { this@copyWithProcess3DCompletedData.related.takeIf { it.isNotEmpty() } ?: listOf(it) }
            .map { fileAsset -> if (fileAsset.fileType == VWG) vwg3D.data else fileAsset }

    // Version id comes from the job's asset and the thumbnail from its thumbnailUrl; other fields
    // are copied unchanged.
    return this@copyWithProcess3DCompletedData.copy(versionId = asset.versionId, thumbnail = thumbnailUrl, related = newRelated)
}

// If there is a detected 3d asset, must download it instead
fun FileAsset.getDownloadData(shouldOpen: Boolean, localPath: String? = null): Pair<FileAsset, OngoingDownload> {
    val vwg3dAsset = this.get3dProjectAsset()

    return if (vwg3dAsset != null) {
        // fullSize is preferred unless it is zero, so fullSize 0 and size 1200 gives 1200; the
        // else branch applies the same rule written the other way round.
        val size = if (vwg3dAsset.fullSize != 0L) vwg3dAsset.fullSize else vwg3dAsset.size

        // The name and default local path stay those of this asset, even though the URL is the 3D
        // project's.
        val download = OngoingDownload(name, localPath ?: this.getLocalFilePath(), vwg3dAsset.downloadUrl, shouldOpen, size)

        // Assign the download URL to the FileAsset
        val newFileAsset = this.copy(downloadUrl = vwg3dAsset.downloadUrl)
        Pair(newFileAsset, download)
    } else {
        val size = if (this.fullSize == 0L) this.size else this.fullSize
        // localPath, when given, overrides the computed local path in both branches.
        val download = OngoingDownload(name, localPath ?: this.getLocalFilePath(), this.downloadUrl, shouldOpen, size)

        Pair(this, download)
    }
}

fun FileAsset.composeSharedLinkAssetLocalPath(): String = when {
    !this.isValid -> ""
    else -> {
        val linksDirPath = Session.requireUser().userLinksDirectory
        // A related 3D project's version id takes precedence; the !! throws NullPointerException
        // when the chosen versionId is null.
        val versionId = (this.get3dProjectAsset() ?: this).versionId!!
        // Forbidden symbols are replaced before the version id becomes a path segment.
        val cleanVersionId = getVersionIdWithReplacedForbiddenSymbols(versionId)
        Paths.composeSharedLinkLocalPathFromAsset(linksDirPath, cleanVersionId, Paths.resourceUriToUUID(resourceUri))
    }
}

/**
 * Unlike the local path, this uses this asset's own versionId rather than a related 3D project's,
 * and it throws when versionId is null.
 */
fun FileAsset.composeSharedLinkAssetDatabaseName(): String = Paths.composeSharedLinkFileName(getVersionIdWithReplacedForbiddenSymbols(versionId!!), Paths.resourceUriToUUID(resourceUri))

fun FileAsset.shouldAddRelatedFileToDatabase(relatedFileAsset: FileAsset): Boolean {
    // Both types are derived only from the names, so the result depends on the names' extensions
    // alone.
    val fileType = FileInfoUtils.getFileTypeFromName(name)
    val relatedFileType = FileInfoUtils.getFileTypeFromName(relatedFileAsset.name)

    // Only a Bririvex file with a 3D project, or a PDF with a measurement or snap, qualifies.
    return (fileType == FileInfo.FILETYPE.BRIRIVEX && relatedFileType == FileInfo.FILETYPE.VW_3D_PROJECT) ||
            (fileType == FileInfo.FILETYPE.PDF && (relatedFileType == FileInfo.FILETYPE.MEASUREMENT || relatedFileType == FileInfo.FILETYPE.SNAP))
}

/**
 * Only an explicit false for isNameValid or isFileTypeSupported, or an explicit true for
 * isNameDuplicate, makes this false; null flags, or any null field, count as valid.
 */
fun Flags?.areValid(): Boolean = this?.isNameValid != false && this?.isNameDuplicate != true && this?.isFileTypeSupported != false

fun FileAsset.isImage(): Boolean = FileInfoUtils.getFileTypeFromName(this.name) == FileInfo.FILETYPE.IMAGE

/**
 * Keyed by the file type derived from each related name, so when several related assets share a
 * type the last one overwrites the earlier ones.
 */
private fun FileAsset.createRelatedFilesFromRelated(): HashMap<FileInfo.FILETYPE, FileInfo> = HashMap<FileInfo.FILETYPE, FileInfo>().apply {
    related.map { it.toRelatedFileInfo() }.forEach {
        this[FileInfoUtils.getFileTypeFromName(it.name)] = it
    }
}
