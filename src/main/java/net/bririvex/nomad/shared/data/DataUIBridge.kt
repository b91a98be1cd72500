/*
 * Converts network asset records into UISharedModel rows, with SharedWith recipients becoming
 * UIUserModel entries. Both toUIModel overloads follow the same steps: pick a thumbnail URL, build
 * a storage path prefix, convert the recipients, then fill the model. The AssetWrapper version
 * reads the wrapped FileAsset and takes its folder flag and resource URI from the wrapper. The
 * caller supplies the download and running-job flags.
 */
package net.bririvex.nomad.shared.data

import net.bririvex.nomad.data.api.retrofit.models.FileAsset
import net.bririvex.nomad.shared.data.model.AssetWrapper
import net.bririvex.nomad.shared.data.model.SharedWith
import net.bririvex.nomad.shared.ui.UISharedModel
import net.bririvex.nomad.shared.ui.UIUserModel
import net.bririvex.utils.Paths
import net.bririvex.utils.extensions.getLocalFilePath

fun SharedWith.toUIUserModel(): UIUserModel {
    return UIUserModel(email, username, login)
}

/**
 * isFolder is true only when the wrapper's assetType equals exactly "folder"; any other value,
 * including a different case, gives false.
 */
fun AssetWrapper.toUIModel(isDownloaded: Boolean, hasRunningJobs: Boolean = false): UISharedModel {
    val asset = this.asset
    // A null or empty thumbnail3d falls back to thumbnail: "" yields thumbnail, while "a.png" is
    // kept.
    val url = asset.thumbnail3d.takeIf { !it.isNullOrEmpty() } ?: asset.thumbnail
    val username = Paths.composeUserlessPrefixFromStorageData(asset.storageType, asset.prefix)
    // This is null when sharingInfo or its sharedWith list is null; users then becomes an empty
    // list and isShared false, just as for an empty list.
    val sharedUsers: List<UIUserModel>? = asset.sharingInfo?.sharedWith?.map { it.toUIUserModel() }

    return UISharedModel(
        name = asset.name,
        path = username,
        localFilePath = asset.getLocalFilePath(),
        thumbnailUrl = url,
        users = sharedUsers ?: listOf(),
        lastShareDate = asset.sharingInfo?.lastShareDate,
        hasRunningJobs = hasRunningJobs,
        isDownloaded = isDownloaded,
        isShared = sharedUsers?.isNotEmpty() == true,
        hasSharedLink = asset.sharingInfo?.link != null,
        size = asset.size,
        isFolder = assetType == "folder",
        serverLastModified = asset.serverLastModified,
        resourceUri = resourceUri
    )
}

/**
 * Here isFolder is fixed to false, and resourceUri comes from FileAsset itself rather than from a
 * wrapper.
 */
fun FileAsset.toUIModel(isDownloaded: Boolean, hasRunningJobs: Boolean = false): UISharedModel {
    val url = thumbnail3d.takeIf { !it.isNullOrEmpty() } ?: thumbnail
    val username = Paths.composeUserlessPrefixFromStorageData(storageType, prefix)
    val sharedUsers: List<UIUserModel>? = sharingInfo?.sharedWith?.map { it.toUIUserModel() }

    return UISharedModel(
        name = name,
        path = username,
        localFilePath = getLocalFilePath(),
        thumbnailUrl = url,
        users = sharedUsers ?: listOf(),
        lastShareDate = sharingInfo?.lastShareDate,
        hasRunningJobs = hasRunningJobs,
        isDownloaded = isDownloaded,
        isShared = sharedUsers?.isNotEmpty() == true,
        hasSharedLink = sharingInfo?.link != null,
        size = size,
        isFolder = false,
        serverLastModified = serverLastModified,
        resourceUri = resourceUri
    )
}
