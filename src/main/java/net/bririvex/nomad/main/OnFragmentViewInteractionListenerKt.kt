/*
 * Maps a storage type string to its StorageMode, with "s3" mapped to HOME; any other string throws
 * IllegalStateException.
 */
@file:JvmName("OnFragmentViewInteractionListenerKt")

package net.bririvex.nomad.main

internal fun String.storageTypeToStorageMode() = when (this) {
    "dropbox" -> StorageMode.DROPBOX
    "google_drive" -> StorageMode.GOOGLE_DRIVE
    "s3" -> StorageMode.HOME
    else -> throw IllegalStateException("Unexpected storage type: $this")
}
