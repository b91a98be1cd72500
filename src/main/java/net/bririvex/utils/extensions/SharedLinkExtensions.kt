/*
 * Converts shared-link files, shared-link folders and synthetic presentation links into
 * UISharedWithMeModel rows for the shared-with-me list. File and folder rows pass their asset and
 * owner data on to the asset's toUIModel. Every row built here is marked as not in the root.
 */
package net.bririvex.utils.extensions

import java.util.Date

import net.bririvex.nomad.data.api.retrofit.models.sharedlink.SharedLinkFile
import net.bririvex.nomad.data.api.retrofit.models.sharedlink.SharedLinkFolder
import net.bririvex.nomad.sharedlinks.SyntheticPresentationLink
import net.bririvex.nomad.sharedlinks.composeLocalPresentationPath
import net.bririvex.nomad.sharedwithme.data.UISharedWithMeModel
import net.bririvex.nomad.sharedwithme.data.toUIModel

/**
 * The path is derived from the asset each time it is read and is not stored.
 */
val SharedLinkFile.localPath: String
    get() = this.asset.composeSharedLinkAssetLocalPath()

fun SharedLinkFile.toUIModel(isSharedLinkDownloaded: Boolean, dateShared: Date): UISharedWithMeModel {
    // A zero fullSize falls back to size. For example, fullSize 0 with size 512 shows 512, while
    // fullSize 900 shows 900.
    val sizeToDisplay = if (asset.fullSize != 0L) asset.fullSize else asset.size
    return this.asset.toUIModel(isSharedLinkDownloaded, false, owner, ownerName, ownerEmail,
            localPath, true, dateShared,
            sizeToDisplay, isInRoot = false)
}

fun SharedLinkFolder.toUIModel(dateShared: Date? = null) =
        asset.toUIModel(owner, ownerName, ownerEmail, dateShared, true, isInRoot = false)

/**
 * Builds the row from the link alone, with empty permissions, null flags and isSharedPresentation
 * set to true.
 */
fun SyntheticPresentationLink.toUIModel() = UISharedWithMeModel(
    resourceUri,
    false,
    title,
    false,
    composeLocalPresentationPath(resourceUri),
    null,
    thumbnailUrl,
    false,
    dateShared = dateCreated,
    isSharedPresentation = true,
    permissions = listOf(),
    flags = null,
    isInRoot = false
)
