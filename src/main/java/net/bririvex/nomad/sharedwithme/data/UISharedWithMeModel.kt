/*
 * Holds one shared file or folder as an immutable value: its identity, selection and download
 * state, owner details, share date, sizes, sharing kind, permissions and flags.
 */
package net.bririvex.nomad.sharedwithme.data

import java.util.Date
import net.bririvex.nomad.data.api.retrofit.models.Flags

/**
 * Owner fields, sizes, sharing kinds and permissions have defaults, but callers must still pass
 * the nullable dateShared, flags and thumbnail fields.
 */
data class UISharedWithMeModel(
    val resourceUri: String,
    val isDirectory: Boolean,
    val name: String,
    val isSelected: Boolean,
    val localFilePath: String,
    val thumbnail3d: String?,
    val fileThumbnailURL: String?,
    val isDownloaded: Boolean,
    val ownerName: String = "",
    val ownerEmail: String = "",
    val owner: String = "",
    val dateShared: Date?,
    val fileSize: Long = 0L,
    val fullSize: Long = 0L,
    val isSharedLink: Boolean = false,
    val isSharedPresentation: Boolean = false,
    val permissions: List<String> = emptyList(),
    val flags: Flags?,
    val isInRoot: Boolean,
)
