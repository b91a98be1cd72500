/*
 * Builds in-memory shared-link models from stored SharedLink rows, file entities and metadata.
 * Resource URIs are made from the link by inserting ":metadata/" after "shareable_link/". A
 * "file/p:" or "folder/p:" key plus a path is appended unless the link points straight at a file.
 * Sizes come either from the link's stored size or from the length of the downloaded local copy,
 * and a related 3D project file stands in for the main file. Version ids are recovered from local
 * file names, with dots swapped for a marker when an id contains "..".
 */
@file:JvmName("SharedLinkUtilsKt")

package net.bririvex.nomad.sharedlinks

import java.io.File
import java.util.Date

import net.bririvex.genericutils.getLastPathComponent
import net.bririvex.nomad.data.FileInfo
import net.bririvex.nomad.data.api.retrofit.models.FileAsset
import net.bririvex.nomad.data.api.retrofit.models.FolderAsset
import net.bririvex.nomad.data.api.retrofit.models.sharedlink.LinkSummary
import net.bririvex.nomad.data.api.retrofit.models.sharedlink.SharedLinkFile
import net.bririvex.nomad.data.api.retrofit.models.sharedlink.SharedLinkFolder
import net.bririvex.nomad.database.entities.Metadata
import net.bririvex.nomad.database.entities.NomadFile
import net.bririvex.nomad.database.entities.SharedLink
import net.bririvex.nomad.session.Session
import net.bririvex.utils.FileInfoUtils
import net.bririvex.utils.Paths

fun NomadFile.toSharedLinkFile(
    link: SharedLink,
    metadata: Metadata,
    related: List<NomadFile>
): SharedLinkFile {
  // Every "shareable_link/" occurrence is rewritten, e.g. "x/shareable_link/abc" becomes
  // "x/shareable_link/:metadata/abc".
  val sharedLinkResourceUri = shareableLinkToResourceUri(link.sharedLink)
  // An unrecognized type string in the row makes this throw.
  val isSharedLinkToFile = getLinkTypeFromDbRepresentation(link.type) == SharedLinkType.FILE
  // For a folder-type link, a file with path "a/b.pdf" gets "x/shareable_link/:metadata/abc" +
  // "file/p:a/b.pdf".
  val nomadFileToUse = if (isSharedLinkToFile) {
    sharedLinkResourceUri
  } else {
    "$sharedLinkResourceUri$FILE_KEY$path"
  }

  // A null stored size counts as 0; it is read only for file-type links, since other links measure
  // local copies.
  val size = calculateSize(related, isSharedLinkToFile, link.size ?: 0L)
  // fullSize differs from size only for PDFs, which add the sizes of their related files.
  val fullSize = calculateFullSize(related, isSharedLinkToFile, link.size ?: 0L)
  // When the entity has no stored version, the id is derived from its local file name.
  val version = this.version ?: extractVersionFromFileName(fileName)

  val asset = FileAsset(
      versionId = version,
      storageType = storageType,
      size = size,
      resourceUri = nomadFileToUse,
      downloadUrl = link.sharedLink,
      isNameValid = true,
      exists = true,
      serverLastModified = Date(serverModifiedDate),
      name = metadata.name,
      prefix = path,
      related = related.map {
        // Each related asset gets the link-level URI, and it takes the link's size only if it is a
        // 3D project under a file-type link.
        it.toRelatedFileAsset(
            it.calculateRelatedSize(
                isSharedLinkToFile,
                link.size ?: 0L
            ), sharedLinkResourceUri
        )
      },
      fullSize = fullSize
  )


  // assetType is always the file constant here, whatever link.type holds.
  return SharedLinkFile(
      "",
      "",
      "",
      dateCreated = Date(link.dateScanned),
      link = link.sharedLink,
      asset = asset,
      assetType = SHARED_LINK_FILE_TYPE,
      resourceUri = nomadFileToUse
  )
}

/**
 * The version always comes from the file name, ignoring this.version; name and prefix are both the
 * path, and fullSize is 0.
 */
fun NomadFile.toRelatedFileAsset(size: Long, sharedLinkResourceUri: String): FileAsset {
  val version = extractVersionFromFileName(this.fileName)
  return FileAsset(
      versionId = version,
      storageType = storageType,
      name = path,
      size = size,
      resourceUri = sharedLinkResourceUri,
      downloadUrl = "",
      isNameValid = true,
      exists = true,
      serverLastModified = Date(serverModifiedDate),
      prefix = path,
      fullSize = 0L
  )
}

// The version id is the part of the local file name before the token.
fun extractVersionFromFileName(fileName: String): String {
  // "abc(^+=+^)rest" yields "abc"; a name without the token is used whole.
  val name = fileName.split(EXTENSION_TOKEN)[0]
  return getOriginalVersionId(name)
}

// Version ids containing ".." get every dot replaced by "&$^".
fun getVersionIdWithReplacedForbiddenSymbols(versionId: String): String {
  return if (versionId.contains("..")) {
    versionId.replace(".", "&$^")
  } else {
    versionId
  }
}

/**
 * Reverses the dot replacement, e.g. "1&$^&$^2" becomes "1..2".
 */
fun getOriginalVersionId(versionWithReplacedForbiddenSymbols: String): String {
  return if (versionWithReplacedForbiddenSymbols.contains("&$^")) {
    versionWithReplacedForbiddenSymbols.replace("&$^", ".")
  } else {
    versionWithReplacedForbiddenSymbols
  }
}

fun composeSharedLinkFolder(
  link: SharedLink,
  folderName: String,
  folderPrefix: String? = null
): SharedLinkFolder {
  // With a prefix, the URI points into a subfolder: the rewritten link + "folder/p:" + prefix.
  val sharedLinkResourceUri = if (folderPrefix == null) {
    shareableLinkToResourceUri(link.sharedLink)
  } else {
    shareableLinkToResourceUri(link.sharedLink) + FOLDER_KEY + folderPrefix
  }
  val folder = FolderAsset(
      "/",
      true,
      emptyList(),
      true,
      folderName,
      "",
      "",
      sharedLinkResourceUri,
      "",
      emptyList(),
      null,
      null
  )
  return SharedLinkFolder(
      "",
      "",
      "",
      dateCreated = Date(link.dateScanned),
      asset = folder,
      link = link.sharedLink,
      assetType = SHARED_LINK_FOLDER_TYPE,
      resourceUri = sharedLinkResourceUri
  )
}

/**
 * The title comes from the metadata name, no thumbnail is set, and the raw link is the resource
 * URI without the ":metadata/" rewrite.
 */
fun composeSyntheticPresentationLink(link: SharedLink, metadata: Metadata): SyntheticPresentationLink {
  return SyntheticPresentationLink(
      title = metadata.name,
      assetType = "",
      owner = "",
      ownerEmail = "",
      dateCreated = Date(link.dateScanned),
      link = link.sharedLink,
      ownerName = "",
      resourceUri = link.sharedLink
  )
}

/**
 * Unlike the other overload, this one keeps the summary's thumbnail URL; the given url serves as
 * both link and resource URI.
 */
fun composeSyntheticPresentationLink(
  linkSummary: LinkSummary,
  url: String,
  dateScanned: Long
): SyntheticPresentationLink {
  return SyntheticPresentationLink(
      title = linkSummary.title,
      thumbnailUrl = linkSummary.thumbnailUrl,
      assetType = "",
      owner = "",
      ownerEmail = "",
      dateCreated = Date(dateScanned),
      link = url,
      ownerName = "",
      resourceUri = url
  )
}

/**
 * The path is the current user's files directory plus the URL's last path component.
 */
fun composeLocalPresentationPath(url: String) =
    Session.requireUser().userFilesDirectory + "/" + getLastPathComponent(url)

private fun NomadFile.calculateSize(
  related: List<NomadFile>,
  isSharedLinkToFile: Boolean,
  sharedLinkSize: Long
): Long {
  // If any related file is a 3D project, the first one found is measured instead of this file.
  val nomadFileToCalculate = get3dProjectRelatedNomadFile(related) ?: this
  return nomadFileToCalculate.calculateNomadFileSize(isSharedLinkToFile, sharedLinkSize)
}

private fun NomadFile.calculateFullSize(
  related: List<NomadFile>,
  isSharedLinkToFile: Boolean,
  sharedLinkSize: Long
): Long {
  val fileName = getLastPathComponent(path)
  var size = calculateSize(related, isSharedLinkToFile, sharedLinkSize)
  // E.g. a PDF sized 100 with related files sized 20 and 30 gives a full size of 150.
  if (FileInfoUtils.getFileTypeFromName(fileName) == FileInfo.FILETYPE.PDF) {
    size += related.map { it.calculateRelatedSize(isSharedLinkToFile, sharedLinkSize) }.sum()
  }

  return size
}

private fun get3dProjectRelatedNomadFile(related: List<NomadFile>) = related.find {
  FileInfoUtils.getFileTypeFromName(getLastPathComponent(it.path)) == FileInfo.FILETYPE.VW_3D_PROJECT
}

private fun NomadFile.calculateRelatedSize(isSharedLinkToFile: Boolean, sharedLinkSize: Long): Long {
  val fileName = getLastPathComponent(path)
  // A related file takes the link's size only when it is a 3D project and the link points at a
  // file; otherwise its local length is used.
  val useSharedLinkSize = FileInfoUtils.getFileTypeFromName(fileName) ==
          FileInfo.FILETYPE.VW_3D_PROJECT && isSharedLinkToFile
  return this.calculateNomadFileSize(useSharedLinkSize, sharedLinkSize)
}

private fun NomadFile.calculateNomadFileSize(
  isSharedLinkToFile: Boolean,
  sharedLinkSize: Long
): Long {
  // The local copy is located by the entity's local file name, not by its path.
  val pathToFile =
      Paths.composeSharedLinkLocalPath(Session.requireUser().userFilesDirectory, this.fileName)
  val file = File(pathToFile)
  return if (isSharedLinkToFile) {
    sharedLinkSize
  } else {
    // A missing local copy counts as 0 rather than failing.
    if (file.exists()) file.length() else 0L
  }
}

private fun shareableLinkToResourceUri(shareableLink: String): String {
  return shareableLink.replace(SHAREABLE_LINK_KEY, SHAREABLE_LINK_RESOURCE_URI)
}

/**
 * shareableLinkToResourceUri inserts ":metadata/" by replacing the first key with the second.
 */
private const val SHAREABLE_LINK_KEY = "shareable_link/"
private const val SHAREABLE_LINK_RESOURCE_URI = "shareable_link/:metadata/"
private const val FILE_KEY = "file/p:"
private const val FOLDER_KEY = "folder/p:"
private const val EXTENSION_TOKEN = "(^+=+^)"
