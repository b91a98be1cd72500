/*
 * Defines the UI actions as a sealed hierarchy, so code that receives one can match every case
 * with an exhaustive when. Variants that need inputs carry them as data class fields, while the
 * object variants carry no data.
 */
package net.bririvex.nomad.sharedwithme

import androidx.fragment.app.FragmentManager
import net.bririvex.nomad.filelist.FileListContracts
import net.bririvex.nomad.filelist.FileViewIntentData
import net.bririvex.nomad.sharedwithme.data.UISharedWithMeModel

sealed class SharedWithMeUIAction {

    data class ShowVgxChoosingFragment(val modelName: String, val modelLocalPath: String) : SharedWithMeUIAction()
    data class StartActivity(val intentData: FileViewIntentData) : SharedWithMeUIAction()
    data class ShowNotProcessedDialog(val localPath: String) : SharedWithMeUIAction()
    /**
     * Holds a procedure that the receiver calls with its own FragmentManager and download view.
     */
    data class ExecuteWithContextData(val procedure: (FragmentManager, FileListContracts.DownloadFileContract.View<UISharedWithMeModel>) -> Unit) : SharedWithMeUIAction()
    object ShowLinkUnshared : SharedWithMeUIAction()
    object ShowNewerVersionMessage : SharedWithMeUIAction()
    data class OpenPresentationInBrowser(val url: String) : SharedWithMeUIAction()
    object ShowNotSupportedQrCodeMessage : SharedWithMeUIAction()

}
