/*
 * Downloads one shared asset and reports the outcome through two callbacks supplied by the screen.
 * download stores the open flag and resource URI, registers a dialog helper with the
 * DownloadCoordinator, and starts an Rx chain that fetches each asset's latest version, skips
 * assets already downloaded and passes the rest to the coordinator. The coordinator reports back
 * through the DownloadEventsConsumer overrides. onAllDownloadsCompleted reads the URI stored by
 * download or reinitDownload, so one of them must run first or the lateinit read throws.
 */
package net.bririvex.nomad.shared

import androidx.fragment.app.FragmentManager

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import net.bririvex.nomad.data.FileInfo
import net.bririvex.nomad.data.api.retrofit.models.FileAsset
import net.bririvex.nomad.data.download.DownloadCoordinator
import net.bririvex.nomad.data.download.DownloadDialogHelper
import net.bririvex.nomad.shared.data.source.SharedDataSource
import net.bririvex.utils.FileInfoExtensions.toFileAsset
import net.bririvex.utils.extensions.getDownloadData

import bririvex.net.filedownloader.DownloadData

class SharedDownloadController(private val fragmentManager: FragmentManager,
                               private val repository: SharedDataSource,
                               private val onDownloadCompletedAction: (fileOpenRequest: Boolean,
                                                                       fileAssetResourceUri: String)
                               -> Unit,
                               private val onFileReadyForUseAction: (fileAsset: FileAsset)
                               -> Unit)
    : DownloadCoordinator.DownloadEventsConsumer {

    /**
     * The coordinator gets this controller as its event consumer, so its callbacks arrive in the
     * overrides below.
     */
    private var downloadCoordinator = DownloadCoordinator(this,
            DownloadDialogHelper(fragmentManager),
            repository)
    private var initDownloadSub: Disposable? = null
    private var shouldOpen = false
    private lateinit var fileAssetResourceUri: String

    fun download(fileAsset: FileAsset, shouldOpen: Boolean) {
        this.shouldOpen = shouldOpen
        this.fileAssetResourceUri = fileAsset.resourceUri
        downloadCoordinator.register(DownloadDialogHelper(fragmentManager))
        // Errors are only printed. Each emitted result sets the stored subscription back to null,
        // after which clean finds nothing to dispose.
        initDownloadSub = startDownload(listOf(fileAsset), shouldOpen)
                .subscribe({ initDownloadSub = null }, Throwable::printStackTrace)
        // The count is fixed at one because a single-asset list is passed above.
        SharedScreenMetricsHandler().trackDownloadButtonClicked(1)
    }

    /**
     * Merge emits versions in the order the lookups finish, not list order. If every asset is
     * already downloaded, the chain completes without calling the coordinator. Subscription starts
     * on a new thread and results are observed on the main thread.
     */
    private fun startDownload(fileAssets: List<FileAsset>,
                              shouldOpen: Boolean): Observable<List<DownloadData>> =
            Observable.merge(fileAssets.map { repository.getLatestAssetVersion(it.resourceUri, false, forceUpdate = false) })
                    .filter { assetAvailable -> !repository.isAssetDownloaded(assetAvailable) }
                    .flatMapSingle { fileAsset ->
                        downloadCoordinator.download(fileAsset.getDownloadData(shouldOpen = shouldOpen),
                                false)
                    }.takeWhile { initDownloadSub?.isDisposed != true }
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.newThread())

    /**
     * Restores state after the screen is recreated. Only the first URI is kept for the completion
     * callback, and shouldOpen keeps its earlier value. first() throws on an empty list.
     */
    fun reinitDownload(assetsResUri: List<String>) {
        this.fileAssetResourceUri = assetsResUri.first()
        downloadCoordinator.register(DownloadDialogHelper(fragmentManager))
    }

    /**
     * The coordinator's FileInfo is converted back to a FileAsset before the screen sees it.
     */
    override fun onFileReadyForUse(downloadedFileFileInfo: FileInfo) {
        onFileReadyForUseAction.invoke(downloadedFileFileInfo.toFileAsset())
    }

    override fun onDownloadedSharedLinkReadyForUse(sharedLinkLocalPath: String) {
    }

    override fun onEnqueueFinished() {
    }

    override fun onAllDownloadsCompleted() {
        onDownloadCompletedAction(shouldOpen, fileAssetResourceUri)
    }

    fun cancelDownloads() {
        downloadCoordinator.cancelDownloads()
        clean()
    }

    /**
     * Disposes the start chain only while it is still live. The coordinator is unregistered in
     * every case, so this also finishes cancelDownloads.
     */
    fun clean() {
        if (initDownloadSub != null && !initDownloadSub!!.isDisposed) {
            initDownloadSub?.dispose()
        }
        downloadCoordinator.unregister()
    }
}
