/*
 * Adapts the generic download controller to the file list. It converts FileInfo items into
 * FileAsset objects, passes them to the base download methods, and forwards progress and
 * completion callbacks to the view. The init block injects repository and localFilesDataSource, so
 * both are filled once construction finishes.
 */
package net.bririvex.nomad.filelist.presenter

import android.content.Context
import androidx.fragment.app.FragmentManager
import io.reactivex.Observable
import javax.inject.Inject
import net.bririvex.nomad.data.FileInfo
import net.bririvex.nomad.data.Repository
import net.bririvex.nomad.data.api.retrofit.models.FileAsset
import net.bririvex.nomad.data.component.injectDependencies
import net.bririvex.nomad.data.download.PendingSyncItem
import net.bririvex.nomad.database.LocalFilesDataSource
import net.bririvex.nomad.filelist.FileListContracts
import net.bririvex.nomad.main.FilesDownloadController
import net.bririvex.utils.FileInfoExtensions.toFileAsset
import net.bririvex.utils.NomadLogger
import net.bririvex.utils.extensions.isSynced

class FileListDownloadController(
        private val view: FileListContracts.DownloadFileContract.View<FileInfo>,
        fragmentManager: FragmentManager,
        context: Context
) : FilesDownloadController<FileInfo>(view, fragmentManager), FileListContracts.DownloadFileContract.Presenter {

    /**
     * This overrides the base class's repository. It is filled by injectDependencies in init, and
     * reading it before that throws UninitializedPropertyAccessException.
     */
    @Inject
    override lateinit var repository: Repository

    @Inject
    lateinit var localFilesDataSource: LocalFilesDataSource


    init {
        injectDependencies(context, this)
    }

    override fun onEnqueueFinished() {
        // The base controller calls this once enqueuing is finished, and it hides the view's
        // spinner.
        NomadLogger.logDebug("DOWNLOAD_STUFF", "hideProgress")
        view.hideProgressSpinner()
    }

    override fun onAllDownloadsCompleted() {
        // When all downloads complete, the view is told to refresh through its upload-service
        // update path.
        view.handleUploadServiceUpdate()
    }

    override fun onDownloadedSharedLinkReadyForUse(sharedLinkLocalPath: String) {
    }

    override fun onFileReadyForUse(downloadedFileFileInfo: FileInfo?) {
        // A null FileInfo opens nothing.
        downloadedFileFileInfo?.let {
            view.openDownloadedFile(downloadedFileFileInfo)
        }
    }



    override fun subscribe() {
    }

    override fun downloadFile(fileInfo: FileInfo, itemIndex: Int) {
        downloadFile(fileInfo.toFileAsset(), itemIndex)
    }

    override fun downloadFiles(items: List<FileInfo>) {
        val fileAssets = items.map { it.toFileAsset() }
        downloadItems(fileAssets)
    }

    /**
     * This rebuilds the download from the view's pending items. Any item whose fResourceUri has no
     * FileInfo in the repository is dropped by mapNotNull. The position and open flag are still
     * computed from the unfiltered list.
     */
    override fun resumePendingSync() {
        val pendingItems = view.getPendingItems()
        val (downloadPosition, shouldOpenFile) = getPropertiesForSingleDownloadItem(pendingItems)
        val fileAssets = pendingItems.mapNotNull { item ->
            val fileInfo = repository.getFileInfo(item.fResourceUri)
            fileInfo?.toFileAsset()
        }

        // The subscription is kept while the download starts and cleared on success or error.
        // Errors go to onPreDownloadSyncError.
        initDownloadSub =
            startDownload(shouldOpenFile, downloadPosition, fileAssets, true)
                .subscribe(
                    { initDownloadSub = null },
                    {
                        initDownloadSub = null
                        onPreDownloadSyncError(it)
                    }
                )

    }

    /**
     * Sync state is judged against the local files database through the isSynced extension.
     */
    override fun isFileSynced(asset: FileAsset): Boolean = asset.isSynced(localFilesDataSource)

    override fun getLatestAssetVersion(resourceUri: String): Observable<FileAsset> {
        return repository.getLatestAssetVersion(
            resourceUri,
            false,
            false,
            true
        )
    }

    /**
     * A position and open flag are taken only when exactly one item is pending. For null, empty or
     * multiple items, the result is (-1, false). For example, two pending items give (-1, false).
     */
    private fun getPropertiesForSingleDownloadItem(pendingSyncItems: List<PendingSyncItem>?): Pair<Int, Boolean> {
        var downloadPosition = -1
        var shouldOpenFile = false

        if (pendingSyncItems != null && pendingSyncItems.size == 1) {
            pendingSyncItems[0].run {
                downloadPosition = fPos
                shouldOpenFile = fShouldOpen
            }
        }

        return Pair(downloadPosition, shouldOpenFile)
    }
}
