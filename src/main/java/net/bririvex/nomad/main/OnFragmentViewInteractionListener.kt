/*
 * Declares the callbacks a host implements so that fragments can report taps on storage sections
 * and requests to open a file or folder.
 */
package net.bririvex.nomad.main

import net.bririvex.nomad.data.api.retrofit.models.FileAsset
import net.bririvex.nomad.data.api.retrofit.models.FolderAsset

interface OnFragmentViewInteractionListener {
    fun onHomeClicked()
    fun onDropboxClicked()
    fun onGoogleDriveClicked()
    fun onSharedClicked()
    fun onSharedWithMeClicked()

    fun onFileOpen(asset: FileAsset)
    fun onFolderOpen(asset: FolderAsset)
}
