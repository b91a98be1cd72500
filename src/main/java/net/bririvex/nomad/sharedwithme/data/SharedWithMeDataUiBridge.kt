/*
 * Extension functions that map shared-with-me entries, file assets and folder assets onto
 * UISharedWithMeModel for display. All three pass a positional false as the fourth argument and
 * flatten null owner fields to empty strings. The callers decide the download state, owner data
 * and root placement, which the functions only copy across.
 */
package net.bririvex.nomad.sharedwithme.data

import java.util.Date

import net.bririvex.nomad.data.api.retrofit.models.FileAsset
import net.bririvex.nomad.data.api.retrofit.models.FolderAsset
import net.bririvex.nomad.sharedwithme.data.model.SharedWithMeAsset
import net.bririvex.utils.Paths.composeLocalFilePath
import net.bririvex.utils.extensions.getLocalFilePath

/**
 * When shouldAddOwnerInfo is false, owner, ownerName and ownerEmail are all blanked. isDirectory
 * is true only when assetType is exactly "folder", so any other value, including a different
 * letter case, gives a file.
 */
fun SharedWithMeAsset.toUIModel(
    isDownloaded: Boolean,
    shouldAddOwnerInfo: Boolean = true,
    isInRoot: Boolean
): UISharedWithMeModel =
    UISharedWithMeModel(
        resourceUri = resourceUri,
        isDirectory = assetType == "folder",
        name = asset.name,
        false,
        localFilePath = asset.getLocalFilePath(),
        thumbnail3d = asset.thumbnail3d,
        fileThumbnailURL = asset.thumbnail,
        isDownloaded = isDownloaded,
        ownerName = if (shouldAddOwnerInfo) ownerName ?: "" else "",
        ownerEmail = if (shouldAddOwnerInfo) ownerEmail ?: "" else "",
        owner = if (shouldAddOwnerInfo) owner else "",
        dateShared = dateCreated,
        fileSize = asset.size,
        fullSize = asset.fullSize,
        permissions = permission,
        flags = asset.flags,
        isInRoot = isInRoot
    )

/**
 * dateShared defaults to the asset's server modification time. A non-null fullSizeExternal
 * replaces the asset's fullSize, a null localFilePath falls back to the path computed from the
 * asset, and a null isDirectory counts as false.
 */
fun FileAsset.toUIModel(
    isDownloaded: Boolean,
    isDirectory: Boolean? = false,
    owner: String? = "",
    ownerName: String? = "",
    ownerEmail: String? = "",
    localFilePath: String? = null,
    isSharedLink: Boolean = false,
    dateShared: Date = serverLastModified,
    fullSizeExternal: Long? = null,
    permissions: List<String> = emptyList(),
    isInRoot: Boolean
) =
    UISharedWithMeModel(
        resourceUri = resourceUri,
        isDirectory = isDirectory  ?: false,
        name = name,
        false,
        localFilePath = localFilePath ?: getLocalFilePath(),
        thumbnail3d = thumbnail3d,
        fileThumbnailURL = thumbnail,
        isDownloaded = isDownloaded,
        ownerName = ownerName ?: "",
        ownerEmail = ownerEmail ?: "",
        owner = owner ?: "",
        dateShared = dateShared,
        fileSize = size,
        fullSize = fullSizeExternal ?: fullSize,
        isSharedLink = isSharedLink,
        permissions = permissions,
        flags = flags,
        isInRoot = isInRoot
    )

/**
 * Folders always map as directories that are not downloaded and have no thumbnails. Shared-link
 * folders get an empty local path, and others compose one from resourceUri and prefix. dateShared
 * may stay null.
 */
fun FolderAsset.toUIModel(
    owner: String? = "",
    ownerName: String? = "",
    ownerEmail: String? = "",
    dateShared: Date? = null,
    isSharedLink: Boolean = false,
    permissions: List<String> = emptyList(),
    isInRoot: Boolean
) = UISharedWithMeModel(
    resourceUri = resourceUri,
    isDirectory = true,
    name = name,
    false,
    localFilePath = if (isSharedLink) "" else composeLocalFilePath(resourceUri, prefix),
    fileThumbnailURL = null,
    thumbnail3d = null,
    isDownloaded = false,
    ownerName = ownerName ?: "",
    ownerEmail = ownerEmail ?: "",
    owner = owner ?: "",
    dateShared = dateShared,
    isSharedLink = isSharedLink,
    permissions = permissions,
    flags = flags,
    isInRoot = isInRoot
)
