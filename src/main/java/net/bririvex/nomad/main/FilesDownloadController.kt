/*
 * Starts downloads of file assets through a DownloadCoordinator and reports the outcome to a view.
 * Both downloadFile and downloadItems go through startDownload, which registers event receivers,
 * queues pending sync items, looks up each asset's latest version, drops synced ones and hands the
 * rest to the coordinator. subscribeForObservable then counts the started downloads on a
 * computation thread and delivers the count on the main thread. initDownloadSub is non-null while
 * a start is in flight: it drives isDownloadRunning and is disposed by unsubscribe and
 * cancelDownloads. Subclasses supply the repository, the version lookup and the sync check.
 */
package net.bririvex.nomad.main

import androidx.fragment.app.FragmentManager

import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import net.bririvex.nomad.data.api.Errors
import net.bririvex.nomad.data.api.retrofit.models.FileAsset
import net.bririvex.nomad.data.download.DownloadCoordinator
import net.bririvex.nomad.data.download.DownloadDialogHelper
import net.bririvex.nomad.data.download.DownloadsRepository
import net.bririvex.nomad.data.download.PendingSyncItem
import net.bririvex.nomad.data.metrics.MetricsEventHandler
import net.bririvex.nomad.filelist.FileListContracts
import net.bririvex.utils.extensions.getDownloadData

import bririvex.net.filedownloader.DownloadData

/**
 * Talks directly to the {@link DownloadCoordinator}
 */
abstract class FilesDownloadController<T>(
    private val view: FileListContracts.DownloadFileContract.View<T>,
    val fragmentManager: FragmentManager
) : DownloadCoordinator.DownloadEventsConsumer {
    /**
     * Created on first use, so the subclass's repository is read at that point rather than during
     * construction.
     */
    val downloadCoordinator: DownloadCoordinator by lazy {
        DownloadCoordinator(this, DownloadDialogHelper(fragmentManager), repository)
    }

    abstract fun getLatestAssetVersion(resourceUri: String): Observable<FileAsset>
    abstract fun isFileSynced(asset: FileAsset): Boolean
    abstract val repository: DownloadsRepository

    /**
     * Set when a start chain is subscribed and cleared by its success or error callback; takeWhile
     * in subscribeForObservable also reads it.
     */
    var initDownloadSub: Disposable? = null

    open fun downloadFile(
        fileAsset: FileAsset,
        itemIndex: Int,
        shouldOpen: Boolean = true
    ) {
        // Kept until the start succeeds or fails, so isDownloadRunning reports true.
        initDownloadSub =
            startDownload(shouldOpen, itemIndex, listOf(fileAsset))
                .subscribe(
                    {
                        initDownloadSub = null
                    },
                    { throwable ->
                        initDownloadSub = null
                        onPreDownloadSyncError(throwable)
                    })
    }

    /**
     * All items start with shouldOpen false and NO_VALUE as the position; metrics are reported
     * right after subscribing, from the list size, before any result arrives.
     */
    fun downloadItems(items: List<FileAsset>) {
        val itemCount = items.size
        initDownloadSub = startDownload(false, NO_VALUE, items)
            .subscribe(
                { count ->
                    initDownloadSub = null
                    // Zero means every asset was filtered out as synced; for example, 3 items that
                    // are all synced give a count of 0 and the toast.
                    if (count != null && count == 0L) {
                        view.showToastFilesAlreadySynced()
                    }
                },
                { throwable ->
                    initDownloadSub = null
                    onPreDownloadSyncError(throwable)
                }
            )
        reportMetrics(itemCount)
    }

    /**
     * Connection and timeout failures refresh the folder, HTTP client errors show the
     * storage-access dialog, and any other error is only printed.
     */
    fun onPreDownloadSyncError(t: Throwable) {
        when (t) {
            is Errors.CannotConnectException, is Errors.TimeoutException -> view.refreshCurrentFolder()
            is Errors.HttpClientErrorException -> view.showStorageAccessRevokeDialog(t)
            else -> t.printStackTrace()
        }
    }

    /**
     * Each call registers a new DownloadDialogHelper, separate from the one given to the
     * coordinator's constructor.
     */
    fun enableDownloadEventReceivers() {
        downloadCoordinator.register(
            DownloadDialogHelper(fragmentManager)
        )
    }

    fun disableDownloadEventReceivers() {
        downloadCoordinator.unregister()
    }

    open fun getOngoingDownload(
        fileAsset: FileAsset,
        shouldOpen: Boolean
    ): Single<List<DownloadData>> {
        return getOngoingDownloadForFileAsset(fileAsset, shouldOpen)
    }

    /*
    * Builds a chain of downloads for the latest versions of the given assets,
    * skipping the ones that are already synced.
    * Emits a long, which is a count of all downloads started.
    */
    protected fun startDownload(
        shouldOpen: Boolean,
        pos: Int,
        fileAssets: List<FileAsset>,
        resumed: Boolean = false
    ): Single<Long> {
        // Registration happens on every start, and the spinner shows only when the coordinator has
        // no download dialog.
        enableDownloadEventReceivers()
        if (downloadCoordinator.isDownloadDialogNull) {
            view.showProgressSpinner()
        }

        // There is one lookup per asset, and merge interleaves their results, so the order across
        // assets is not kept.
        val assetPositionsObservables = fileAssets.map { getLatestAssetVersion(it.resourceUri) }

        val pendingDownloadList = view.getPendingItems().toMutableList()

        // A resumed start only reuses the entries the view already holds.
        if (!resumed) {
            val freshList = fileAssets.map { PendingSyncItem(it.resourceUri, shouldOpen, pos) }
            pendingDownloadList.addAll(freshList)
        }

        // Each result removes its pending entry whether synced or not, and only unsynced assets
        // reach the coordinator; for example, 3 assets with 1 synced start 2 downloads and count
        // 2.
        val downloadObservables = Observable.merge(assetPositionsObservables)
            .doOnNext { removeSyncedPendingItems(pendingDownloadList, it.resourceUri) }
            .filter { fileAsset -> !isFileSynced(fileAsset) }
            .flatMapSingle { fileAsset -> getOngoingDownload(fileAsset, shouldOpen) }
        return subscribeForObservable(downloadObservables)
    }

    protected fun subscribeForObservable(
        downloadObservable: Observable<List<DownloadData>>
    ): Single<Long> {
        // The blocked state clears on both completion and error, and takeWhile ends the count
        // early once the stored subscription is disposed, while a null reference lets it continue.
        return downloadObservable
            .doOnComplete { view.clearBlockedState() }
            .doOnError { view.clearBlockedState() }
            .takeWhile { initDownloadSub?.isDisposed != true }.count()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.computation())
    }

    protected fun getOngoingDownloadForFileAsset(
        fileAsset: FileAsset,
        shouldOpen: Boolean
    ): Single<List<DownloadData>> {
        // The second argument to download is passed as false.
        val downloadData = fileAsset.getDownloadData(shouldOpen)
        return downloadCoordinator.download(downloadData, false)
    }

    private fun removeSyncedPendingItems(
        pendingSyncItems: MutableList<PendingSyncItem>?,
        fileResourceUri: String
    ) {
        // A null list is ignored, and only the first entry with a matching URI is removed, so
        // other duplicates stay.
        pendingSyncItems ?: return
        val pendingFilesIterator = pendingSyncItems.listIterator()
        for (i in pendingFilesIterator) {
            if (i.fResourceUri == fileResourceUri) {
                pendingFilesIterator.remove()
                break
            }
        }
    }

    /**
     * A count of zero reports nothing.
     */
    private fun reportMetrics(fileCount: Int) {
        when {
            fileCount == 1 -> MetricsEventHandler.trackUserActionFileList("download_button_clicked_one_file")
            fileCount > 1 -> MetricsEventHandler.trackUserActionFileList(
                "download_button_clicked_multiple_files"
            )
        }
    }

    /**
     * This drops the start chain and unregisters, but it does not cancel coordinator downloads or
     * clear view state.
     */
    fun unsubscribe() {
        initDownloadSub?.dispose()
        initDownloadSub = null
        downloadCoordinator.unregister()
    }

    /**
     * Cancelling also disposes the start chain, which stops its takeWhile count and makes
     * isDownloadRunning false.
     */
    fun cancelDownloads() {
        downloadCoordinator.cancelDownloads()
        view.clearBlockedState()
        view.clearPendingSyncItems()

        initDownloadSub?.let {
            it.dispose()
            initDownloadSub = null
        }

        MetricsEventHandler.trackUserActionFileList("file_download_cancelled")
    }

    /**
     * True only while a start chain holds its subscription; coordinator downloads still running
     * after the chain finishes do not count.
     */
    fun isDownloadRunning() = initDownloadSub != null

    companion object {
        /**
         * Position used for multi-item starts, where no single list index applies.
         */
        const val NO_VALUE = -1
    }
}
