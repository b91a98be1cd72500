/*
 * Contract for starting a download of the file asset behind a shared link.
 */
package net.bririvex.nomad.sharedlinks

import net.bririvex.nomad.data.api.retrofit.models.FileAsset

interface SharedLinkFileDownloader {
  fun downloadFileFromSharedLink(sharedLinkAsset: FileAsset)
}
