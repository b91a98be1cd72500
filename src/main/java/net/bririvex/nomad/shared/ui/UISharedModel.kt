/*
 * Immutable display record for one shared file or folder: its paths, users, download and share
 * flags, size and dates. Thumbnail, dates and size may be null.
 */
package net.bririvex.nomad.shared.ui

import java.util.Date

data class UISharedModel(
    val name: String,
    val path: String,
    val localFilePath: String,
    val thumbnailUrl: String?,
    val users: List<UIUserModel>,
    val lastShareDate: Date?,
    val hasRunningJobs: Boolean,
    val isDownloaded: Boolean,
    val isShared: Boolean,
    val hasSharedLink: Boolean,
    val size: Long?,
    val isFolder: Boolean,
    val serverLastModified: Date?,
    val resourceUri: String,
)
