/*
 * Callbacks for a ready file asset with an optional local path, a downloaded link's local path,
 * and completion.
 */
package net.bririvex.nomad.sharedwithme

import net.bririvex.nomad.data.api.retrofit.models.FileAsset

interface DownloadListener {
    fun onFileReadyForUse(fileAsset: FileAsset, assetLocalPath: String? = null)
    fun onDownloadedLinkReadyForUse(sharedLinkLocalPath: String)
    fun onDownloadCompleted()
}
