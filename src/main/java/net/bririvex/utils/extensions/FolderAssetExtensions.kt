/*
 * Converts between FolderAsset and FileAsset and derives folder paths. toFileAsset copies the
 * shared fields, leaving the rest to FileAsset's defaults. The local path uses
 * composeLocalFilePath with isRelated false and no file name appended. Contained files go through
 * FileAsset.toFileInfo, which also converts their related assets.
 */
@file:JvmName("FolderAssetExtensions")

package net.bririvex.utils.extensions

import net.bririvex.nomad.data.FileInfo
import net.bririvex.nomad.data.api.retrofit.models.FileAsset
import net.bririvex.nomad.data.api.retrofit.models.FolderAsset
import net.bririvex.utils.Paths

fun FolderAsset.toFileAsset(): FileAsset = FileAsset(
        storageType = this.storageType,
        resourceUri = this.resourceUri,
        exists = this.exists,
        isNameValid = this.isNameValid,
        name = this.name,
        prefix = this.prefix,
        flags = this.flags,
        sharingInfo = this.sharingInfo,
        ownerInfo = this.ownerInfo
)

fun FolderAsset.getLocalFilePath(): String = Paths.composeLocalFilePath(resourceUri, prefix, false)

fun FolderAsset.filesToFileInfos(): List<FileInfo> = this.files.map { it.toFileInfo() }
