/*
 * Adapts the shared download controller to the shared-with-me list. Completion events from the
 * base class are forwarded to a DownloadListener, with FileInfo converted to FileAsset. Each asset
 * is routed by whether its download URL is a shared-link URL. Shared-link assets are checked and
 * downloaded against a local path composed for shared links, and a download query parameter is
 * added to the URLs of the asset and its related assets. Other assets go through the inherited
 * file-asset path. Direct shared-link downloads enable the event receivers before subscribing.
 */
package net.bririvex.nomad.sharedwithme

import androidx.fragment.app.FragmentManager

import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers

import net.bririvex.nomad.data.FileInfo
import net.bririvex.nomad.data.api.retrofit.models.FileAsset
import net.bririvex.nomad.data.download.DownloadDialogHelper
import net.bririvex.nomad.filelist.FileListContracts
import net.bririvex.nomad.main.FilesDownloadController
import net.bririvex.nomad.sharedlinks.SharedLinkFileDownloader
import net.bririvex.nomad.sharedwithme.data.UISharedWithMeModel
import net.bririvex.nomad.sharedwithme.data.source.SharedWithMeDataSource
import net.bririvex.utils.Paths
import net.bririvex.utils.FileInfoExtensions.toFileAsset
import net.bririvex.utils.extensions.composeSharedLinkAssetLocalPath
import net.bririvex.utils.extensions.getDownloadData

import bririvex.net.filedownloader.DownloadData
import net.bririvex.utils.Paths.isDownloadUrlForSharedLink

class SharedWithMeDownloadController(
    fragmentManager: FragmentManager,
    view: FileListContracts.DownloadFileContract.View<UISharedWithMeModel>,
    override val repository: SharedWithMeDataSource,
    private val onSharedWithMeFileDownloadedListener: DownloadListener
) : FilesDownloadController<UISharedWithMeModel>(view, fragmentManager), SharedLinkFileDownloader {

    /**
     * Each call builds a new DownloadDialogHelper from the current fragmentManager and registers
     * it with the coordinator.
     */
    fun reinitDownload() {
        downloadCoordinator.register(DownloadDialogHelper(fragmentManager))
    }

    override fun onFileReadyForUse(downloadedFileFileInfo: FileInfo) {
        onSharedWithMeFileDownloadedListener.onFileReadyForUse(downloadedFileFileInfo.toFileAsset())
    }

    override fun onDownloadedSharedLinkReadyForUse(sharedLinkLocalPath: String) {
        onSharedWithMeFileDownloadedListener.onDownloadedLinkReadyForUse(sharedLinkLocalPath)
    }

    override fun onAllDownloadsCompleted() {
        onSharedWithMeFileDownloadedListener.onDownloadCompleted()
    }

    /**
     * Shared-link assets are looked up under their composed shared-link local path; any other
     * asset uses the repository's default check.
     */
    override fun isFileSynced(asset: FileAsset): Boolean {
        return when {
            asset.downloadUrl.isDownloadUrlForSharedLink() -> {
                repository.isAssetDownloaded(asset, asset.composeSharedLinkAssetLocalPath())
            }
            else -> repository.isAssetDownloaded(asset)
        }
    }

    override fun getLatestAssetVersion(resourceUri: String): Observable<FileAsset> {
        return repository.getLatestAssetVersion(resourceUri)
    }

    /**
     * Uses the same URL test as isFileSynced, so an asset is checked for sync and downloaded along
     * the same branch.
     */
    override fun getOngoingDownload(fileAsset: FileAsset, shouldOpen: Boolean): Single<List<DownloadData>> {
        return when {
            fileAsset.downloadUrl.isDownloadUrlForSharedLink() -> {
                getOngoingDownloadForSharedLink(fileAsset, shouldOpen)
            }
            else -> getOngoingDownloadForFileAsset(fileAsset, shouldOpen)
        }
    }

    override fun onEnqueueFinished() {
        /*NOP*/
    }

    override fun downloadFileFromSharedLink(sharedLinkAsset: FileAsset) {
        // Receivers are turned on before the download is subscribed, so they are active when its
        // events arrive.
        enableDownloadEventReceivers()
        initDownloadSub = subscribeForObservable(
            getOngoingDownloadForSharedLink(sharedLinkAsset, true).subscribeOn(AndroidSchedulers.mainThread()).toObservable()
        ).subscribe({
            // Cleared only on success; on error the stack trace is printed and the field keeps its
            // reference.
            initDownloadSub = null
        }, Throwable::printStackTrace)
    }

    private fun getOngoingDownloadForSharedLink(
        sharedLinkToplevelFile: FileAsset,
        shouldOpen: Boolean
    ): Single<List<DownloadData>> {
        // Composed from the unmodified asset, before its URLs are rewritten.
        val sharedLinkTopLevelAssetLocalPath = sharedLinkToplevelFile.composeSharedLinkAssetLocalPath()
        val urlWithDownload = addDownloadParameterToUrl(sharedLinkToplevelFile.downloadUrl)
        // Every related asset gets the same parameter; for example, a URL ending in /file becomes
        // /file?download=on.
        val sharedLinkToplevelFileWithParams = sharedLinkToplevelFile.copy(
            downloadUrl = urlWithDownload,
            related = sharedLinkToplevelFile.related.map {
                it.copy(downloadUrl = addDownloadParameterToUrl(it.downloadUrl))
            }
        )

        val sharedLinkDownloadData = sharedLinkToplevelFileWithParams.getDownloadData(
            shouldOpen, sharedLinkTopLevelAssetLocalPath
        )
        return downloadCoordinator.download(sharedLinkDownloadData, true)
    }

    /*
    * Extra parameter for downloads from shared links.
    */
    private fun addDownloadParameterToUrl(downloadUrl: String?) = "$downloadUrl?download=on"
}
