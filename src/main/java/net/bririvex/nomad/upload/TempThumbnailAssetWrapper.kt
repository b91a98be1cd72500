/*
 * Pairs a queued thumbnail's FileAsset with the path it came from.
 */
package net.bririvex.nomad.upload

import net.bririvex.nomad.data.api.retrofit.models.FileAsset

data class TempThumbnailAssetWrapper(val asset: FileAsset, val localPath: String)
