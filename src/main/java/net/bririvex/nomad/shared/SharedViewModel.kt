/*
 * Keeps the shared-assets screen's list in modelsLiveData as an AssetsData pair of DataState and
 * UI models, loading it page by page through the repository. refresh and onScrolledToBottom set a
 * fetching state and call requestSharedAssets; onSharedFilesLoaded then advances the paging cursor
 * in sharedState and replaces or appends models through setDataState. Notification-stream events,
 * job callbacks and download callbacks patch single rows or trigger a refresh. onViewActive opens
 * the stream and job subscriptions and onViewInactive closes them, so the two are expected to
 * alternate. While the state is OfflineMode, loading entry points and load results are ignored
 * until switchToOnline succeeds.
 */
package net.bririvex.nomad.shared

import android.app.Application
import android.content.Context
import android.os.Parcelable

import androidx.fragment.app.FragmentManager
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.google.ar.core.ArCoreApk
import com.hadilq.liveevent.LiveEvent

import io.reactivex.Flowable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable

import kotlin.math.ceil
import kotlin.math.min

import net.bririvex.architecture.events.Event
import net.bririvex.genericutils.extractPathFromResourceUri
import net.bririvex.genericutils.trimEndingPathSeparator
import net.bririvex.genericutils.connectivity.ConnectivityChangesConsumer
import net.bririvex.genericutils.connectivity.NetworkState
import net.bririvex.nomad.data.FileInfo
import net.bririvex.nomad.data.api.retrofit.models.FileAsset
import net.bririvex.nomad.data.api.retrofit.models.FolderAsset
import net.bririvex.nomad.data.jobs.JobIncomingEvent
import net.bririvex.nomad.data.jobs.JobsManager
import net.bririvex.nomad.data.jobs.JobsManager.JobType
import net.bririvex.nomad.filelist.FileActionIntentComposer
import net.bririvex.nomad.filelist.FileViewIntentData
import net.bririvex.nomad.login.NomadLoginManager
import net.bririvex.nomad.notifications.NotificationStream
import net.bririvex.nomad.notifications.data.file.FilePayloadData
import net.bririvex.nomad.notifications.data.file.JobCompletedFilePayloadData
import net.bririvex.nomad.notifications.data.file.JobCompletedResult
import net.bririvex.nomad.notifications.data.file.NewVersionFilePayloadData
import net.bririvex.nomad.notifications.data.folder.FolderPayloadData
import net.bririvex.nomad.notifications.data.jobs.JobEventData
import net.bririvex.nomad.shared.data.AssetsData
import net.bririvex.nomad.shared.data.DataState
import net.bririvex.nomad.shared.data.FetchingData
import net.bririvex.nomad.shared.data.FetchingNextBatch
import net.bririvex.nomad.shared.data.LoadedRoot
import net.bririvex.nomad.shared.data.LoadingRoot
import net.bririvex.nomad.shared.data.OfflineMode
import net.bririvex.nomad.shared.data.RefreshingRoot
import net.bririvex.nomad.shared.data.toUIModel
import net.bririvex.nomad.shared.data.model.AssetWrapper
import net.bririvex.nomad.shared.data.source.SharedDataSource
import net.bririvex.nomad.shared.data.source.SharedRepository
import net.bririvex.nomad.shared.data.source.SharedState
import net.bririvex.nomad.shared.data.source.getNextState
import net.bririvex.nomad.shared.ui.UISharedModel
import net.bririvex.utils.FileInfoExtensions.toFileAsset
import net.bririvex.utils.FileInfoUtils
import net.bririvex.utils.NomadLogger
import net.bririvex.utils.Paths
import net.bririvex.utils.ShareJsonComposer
import net.bririvex.utils.SingleLiveEvent
import net.bririvex.utils.extensions.copyWithProcess3DCompletedData
import net.bririvex.utils.extensions.isValid
import net.bririvex.utils.extensions.mustGenerate3d
import net.bririvex.utils.extensions.toFolderAsset

import org.json.JSONArray

/**
 * Acts as the screen's presenter, connectivity consumer and jobs listener at once; the view gets
 * all output through the LiveData fields below.
 */
@Suppress("MemberVisibilityCanBePrivate")
class SharedViewModel(application: Application) : AndroidViewModel(application), SharedScreenContract.Presenter, ConnectivityChangesConsumer, JobsManager.IJobsEventsListener {

    companion object {
        /**
         * Compared with an asset's parent directory after trailing separators are trimmed, so only
         * events for direct children of this root cause a refresh or row removal.
         */
        private const val ROOT_PATH = "s3/"
    }

    private val jobsManager = JobsManager()
    private val deleteController = SharedFileDeleteController()
    private val repository: SharedDataSource = SharedRepository(application.applicationContext)

    private val compositeDisposable = CompositeDisposable()
    /**
     * Resource URIs of requested downloads, kept so reinitDownloadController can resume them with
     * a new FragmentManager; onDownloadCompleted clears the whole list, not just the finished
     * entry.
     */
    private val filesPendingDownload = ArrayList<String>()
    /**
     * Recreated on every download or reinit; onViewInactive checks isInitialized before cleaning
     * it.
     */
    private lateinit var downloadController: SharedDownloadController
    override var filesLocked = false
    /**
     * Saved list index; while above zero, the next request loads every page up to it at once, and
     * after the load the view is told to scroll there and the value goes back to 0.
     */
    private var recyclerViewPosition = 0
    override var recyclerViewState: Parcelable? = null
    private lateinit var deleteDisposable: Disposable
    private var userAndSessionCookiesDisposable: Disposable? = null
    private var sharedAssetsDisposable: Disposable? = null

    /**
     * Paging cursor; when isDirty is set, the next requestSharedAssets starts over from a fresh
     * SharedState.
     */
    private var sharedState = SharedState()

    /**
     * Holds the list itself; isOfflineMode also reads its state, so offline mode is not a separate
     * flag.
     */
    override val modelsLiveData = MutableLiveData<AssetsData>()

    /**
     * Writable backing field, exposed to the view only as read-only LiveData.
     */
    private val onDownloadedFileReadyEventState = LiveEvent<UISharedModel>()
    override val onDownloadedFileReadyEvent: LiveData<UISharedModel> = onDownloadedFileReadyEventState
    override val onModelChangedEvent = MutableLiveData<UISharedModel>()
    override val onJobIncomingEvent = SingleLiveEvent<JobIncomingEvent>()
    /**
     * Gets the target position and then 0 at once, so the position is delivered to observers one
     * time only.
     */
    override val shouldScrollToPositionEvent = MutableLiveData<Int>()
    override val onCookiesRequestFailedEvent = MutableLiveData<Event<Boolean>>()

    /**
     * Hands the cached asset, converted to a FolderAsset, to the caller's action and saves the
     * scroll position so it can be restored on return.
     */
    override fun openFolder(path: String, itemPosition: Int, action: (folderAsset: FolderAsset) -> Unit) {
        saveScrollPosition(itemPosition)
        SharedScreenMetricsHandler().trackDirectoryChange()
        getCachedFileAssetWithPath(path).toFolderAsset().also(action)
        filesLocked = false
    }

    override fun saveRecyclerViewState(recyclerViewState: Parcelable?) {
        this.recyclerViewState = recyclerViewState
    }

    /**
     * Skipped while a full fetch is running or offline; the list is cleared and the state marked
     * dirty, so paging restarts from the first page instead of appending.
     */
    override fun refresh() {
        val state = modelsLiveData.value
        if (state?.state != FetchingData && !isOfflineMode()) {
            setFetchingDataState(shouldRefresh = true, isFetchingNextBatch = false)
            setSharedStateDirty()
            requestSharedAssets()
        }
    }

    override fun onScrolledToBottom() {
        if (isOfflineMode()) return
        modelsLiveData.value?.state?.also {
            // Only LoadingRoot allows another page. setFetchingDataState moves the state to
            // FetchingNextBatch, so further bottom-scrolls do nothing until this batch has loaded.
            // A dirty state makes paging start over, so the list is then cleared as on a refresh.
            if (!sharedState.isExhausted && it == LoadingRoot) {
                setFetchingDataState(shouldRefresh = sharedState.isDirty, isFetchingNextBatch = !sharedState.isDirty)
                requestSharedAssets()
            }
        }
    }

    /**
     * The row is shown with a running-job indicator at once, before the job manager reports
     * anything back.
     */
    override fun startJob(jobType: JobType, assetPath: String) {
        val cachedAsset = getCachedFileAssetWithPath(assetPath)
        jobsManager.startJobs(jobType, listOf(cachedAsset))
        updateModelInUI(cachedAsset, true)
    }

    /**
     * Each call replaces any previous controller; its callbacks feed onDownloadCompleted and
     * onDownloadedFileReadyForUse.
     */
    override fun downloadFileWithPath(assetPath: String, context: Context, fragmentManager: FragmentManager, shouldOpen: Boolean) {
        val cachedAsset = getCachedFileAssetWithPath(assetPath)
        filesPendingDownload.add(cachedAsset.resourceUri)
        downloadController = SharedDownloadController(fragmentManager, repository, ::onDownloadCompleted, ::onDownloadedFileReadyForUse)
        downloadController.download(cachedAsset, shouldOpen)

    }

    /**
     * Each call overwrites deleteDisposable; on success onFileAssetDeleted reloads the whole list.
     */
    override fun deleteFileWithPath(assetPath: String) {
        val resUris = listOf(repository.getCachedSharedModelWithPath(assetPath).fileAsset.resourceUri)
        deleteDisposable = deleteController.deleteFilesFlowable(resUris).subscribe(::onFileAssetDeleted, Throwable::printStackTrace)
    }

    override fun getImagesInFolderCount(selectedFolder: UISharedModel): Flowable<Int> {
        return FileInfoUtils.getImagesCountForFolder(getCachedFileAssetWithPath(selectedFolder.path).resourceUri)
    }

    override fun startPhotogrammetryJob(inputFolderPath: String, outputFolder: String) {
        // The output folder is a user-prefixed path that is split into a storage type and a folder
        // suffix before the job is started with the image paths.
        FileInfoUtils.getImagesPathsInFolder(getCachedFileAssetWithPath(inputFolderPath).resourceUri).subscribe({ imagesPaths ->
            val storageType = Paths.getStorageTypeFromUserPrefix(outputFolder)
            val folderPath = Paths.getFolderSuffixFromStoragePrefix(outputFolder, storageType)
            jobsManager.startPhotogrammetryJob(imagesPaths, storageType, folderPath, false, null, null)
        }, Throwable::printStackTrace)
    }

    /**
     * Always wraps the single asset's JSON object in an array.
     */
    override fun composeJsonDataFromUiModel(model: UISharedModel): String {
        val array = JSONArray()
        val jsonObject = ShareJsonComposer.composeJsonFromFileAssetWrapper(repository.getCachedSharedModelWithPath(model.path))
        array.put(jsonObject)
        return array.toString()
    }

    override fun canDelete(model: UISharedModel) = getCachedFileAssetWithPath(model.path).isValid

    override fun mustProcess3D(model: UISharedModel): Boolean {
        val fileAssetWithPath = getCachedFileAssetWithPath(model.path)
        return fileAssetWithPath.mustGenerate3d() && fileAssetWithPath.isValid
    }

    override fun canProcess3D(model: UISharedModel) = canProcessBririvexFile(model)

    override fun canProcessPdf(model: UISharedModel) = canProcessBririvexFile(model)

    /**
     * The cached wrapper destructures into the asset and a being-downloaded flag; a file already
     * downloading cannot be downloaded again.
     */
    override fun canDownload(model: UISharedModel): Boolean {
        val (fileAsset, beingDownloaded) = repository.getCachedSharedModelWithPath(model.path)
        return !beingDownloaded && fileAsset.isValid
    }

    override fun canShare(model: UISharedModel) = repository.getCachedSharedModelWithPath(model.path).fileAsset.isValid

    override fun cancelDownloads() {
        filesLocked = false
        downloadController.cancelDownloads()
    }

    /**
     * Marking the state dirty makes onViewActive refresh when the user returns from the item.
     */
    override fun onListItemClicked(itemPosition: Int?) {
        saveScrollPosition(itemPosition)
        setSharedStateDirty()
    }

    override fun onFragmentReattached() {
        refresh()
    }

    override fun onFileSharingModified() {
        setSharedStateDirty()
    }

    /**
     * Does nothing when no download is pending; otherwise the pending URIs are handed to a
     * controller bound to the new FragmentManager.
     */
    override fun reinitDownloadController(fragmentManager: FragmentManager) {
        if (filesPendingDownload.size == 0) return
        downloadController = SharedDownloadController(fragmentManager, repository, ::onDownloadCompleted, ::onDownloadedFileReadyForUse)
        downloadController.reinitDownload(filesPendingDownload)
    }

    /**
     * A null position keeps the previously saved one.
     */
    override fun saveScrollPosition(itemPosition: Int?) {
        itemPosition?.also {
            recyclerViewPosition = it
        }
    }

    /**
     * The shared breadcrumb holds only the root entry, reported as -1; any other index throws
     * instead of navigating.
     */
    override fun onClick(storagePrefix: String, index: Int) {
        if (index != -1)
            throw IllegalStateException("Unexpected index $index in Shared breadcrumb")

        refresh()
    }

    /**
     * On success the offline state is cleared and the list reloaded; on failure the view is
     * notified and the state stays as it was.
     */
    override fun switchToOnline() {
        userAndSessionCookiesDisposable = NomadLoginManager().acquireUserAndSessionCookies()
                .subscribe({ onUserAndSessionCookiesRequestSuccess() }, { onUserAndSessionCookiesRequestFailed(it) })
    }

    /**
     * Empties the list; while in OfflineMode, refresh, bottom-scrolls and late load results are
     * all ignored.
     */
    override fun switchToOffline() {
        setDataState(OfflineMode, emptyList())
    }

    /**
     * A configuration change only pauses the notification stream and keeps the scroll state; any
     * other inactivity stops the stream. The subscriptions opened in onViewActive are all released
     * here.
     */
    override fun onViewInactive(isChangingConfigurations: Boolean, recyclerViewState: Parcelable?) {
        NetworkState.removeConsumer(this)

        when (isChangingConfigurations) {
            true -> {
                this.recyclerViewState = recyclerViewState
                /// keep the notification connection alive
                NotificationStream.getInstance().pause()
            }
            else -> {
                /// close the notification connection
                NotificationStream.getInstance().stop()
            }
        }

        if (::deleteDisposable.isInitialized && !deleteDisposable.isDisposed)
            deleteDisposable.dispose()

        if (::downloadController.isInitialized)
            downloadController.clean()

        // clear rather than dispose, so onViewActive can add new subscriptions to the same
        // container.
        if (compositeDisposable.size() > 0)
            compositeDisposable.clear()

        userAndSessionCookiesDisposable?.run { if (isDisposed.not()) dispose() }

        jobsManager.unsubscribe()
    }

    override fun getIntentDataForModel(model: UISharedModel): FileViewIntentData =
            FileActionIntentComposer.composeIntentDataForAsset(getCachedFileAssetWithPath(model.path), model.localFilePath)

    /**
     * True only for VGX files on devices where ARCore reports support.
     */
    override fun shouldOpenVgxChooser(model: UISharedModel, arCoreAvailability: ArCoreApk.Availability): Boolean =
            FileInfoUtils.getFileTypeFromName(model.name) == FileInfo.FILETYPE.VW_VGX && arCoreAvailability.isSupported

    /**
     * Clearing the container first keeps repeated activations from adding duplicate subscriptions
     * to the same notification streams.
     */
    override fun onViewActive() {
        NetworkState.startMonitoring()
        NetworkState.addConsumer(this)

        if (sharedState.isDirty)
            refresh()

        /// start notification connection
        NotificationStream.getInstance().start()

        compositeDisposable.clear()
        compositeDisposable.add(deleteFolderDisposable())
        compositeDisposable.add(createFolderDisposable())
        compositeDisposable.add(restoreFolderDisposable())
        compositeDisposable.add(deleteFileDisposable())
        compositeDisposable.add(createFileDisposable())
        compositeDisposable.add(newVersionFileDisposable())
        compositeDisposable.add(newThumbnailFileDisposable())
        compositeDisposable.add(jobCompletedFileDisposable())

        jobsManager.subscribe(this)
    }

    /**
     * postValue lets these listener callbacks be called from any thread.
     */
    override fun onJobsSubmissionCompleted(jobType: JobType?, jobsCount: Int) =
            onJobIncomingEvent.postValue(JobIncomingEvent.JobSubmissionCompleted(jobsCount))

    override fun onJobsSubmissionFailed(failedJobsNames: List<String>) =
            onJobIncomingEvent.postValue(JobIncomingEvent.JobSubmissionError)

    override fun onJobsSubmissionUnexpectedError(jobType: JobType, errorMessage: String) =
            onJobIncomingEvent.postValue(JobIncomingEvent.JobSubmissionError)

    /**
     * The indicator is only considered when the job's file version has both a provider and a path.
     */
    override fun onJobCompleted(jobEventData: JobEventData) {
        val job = jobsManager.getJobForID(jobEventData.id)
        job.fileVersion.also {
            if (it != null && it.provider != null && it.path != null) {
                hideJobIndicatorIfNeeded(it.provider, it.path)
            }
        }
    }

    /**
     * With a saved scroll position, all pages up to it are fetched at once, e.g. position 45
     * fetches 3 pages; otherwise only the cursor's next page is requested.
     */
    private fun requestSharedAssets() {
        if (isOfflineMode()) return

        if (sharedState.isDirty)
            sharedState = SharedState()

        val sharedAssetsPages = when {
            recyclerViewPosition > 0 -> {
                val pagesCount = calculatePageContainingAsset(recyclerViewPosition)
                repository.getSharedAssetsPages(pagesCount)
            }
            else -> repository.getSharedAssets(sharedState.isExhausted, sharedState.nextPage, sharedState.isDirty)
        }
        // Disposing the previous request means only the latest response reaches
        // onSharedFilesLoaded.
        sharedAssetsDisposable?.dispose()
        sharedAssetsDisposable = sharedAssetsPages.subscribe(::onSharedFilesLoaded, ::onSharedFilesLoadFailed)
    }

    /**
     * Leaves the fetching state so scrolling can try again; the empty list is appended, so the
     * models already shown are kept.
     */
    private fun onSharedFilesLoadFailed(throwable: Throwable) {
        throwable.printStackTrace()
        if (isOfflineMode()) return
        setDataState(if (sharedState.isExhausted) LoadedRoot else LoadingRoot, emptyList())
    }

    // calculate the page that should be in memory when the asset at assetPosition is to be fetched
    private fun calculatePageContainingAsset(assetPosition: Int) = ceil(assetPosition / 20f).toInt()

    /**
     * The cursor is updated first, so the exhaustion check below already reflects this batch.
     * Folders are never flagged with a running job, and the models are appended to those already
     * in the list, which refresh has emptied beforehand.
     */
    private fun onSharedFilesLoaded(list: List<AssetWrapper>) {
        if (isOfflineMode()) return

        updateRootState(list.size)

        val models = list.map {
            val isDownloaded = repository.isAssetDownloaded(it.asset)
            val assetPath = extractPathFromResourceUri(it.asset.resourceUri)
            val hasJobRunning = if (it.assetType != "folder") jobsManager.modelHasRunningJob(assetPath) else false
            it.toUIModel(isDownloaded, hasJobRunning)
        }

        setDataState(if (sharedState.isExhausted) LoadedRoot else LoadingRoot, models)
        if (recyclerViewPosition > 0) notifyViewToScrollToPosition()
    }

    /**
     * Delivers the saved position once and then resets it, so later loads request single pages
     * again.
     */
    private fun notifyViewToScrollToPosition() {
        shouldScrollToPositionEvent.value = recyclerViewPosition
        shouldScrollToPositionEvent.value = 0
        recyclerViewPosition = 0
    }

    /**
     * Total pages use integer division, e.g. 45 assets give 2. A batch larger than one page comes
     * from a multi-page restore: 60 items with 3 total pages set nextPage to min(3, 3) = 3 before
     * getNextState derives the following cursor.
     */
    private fun updateRootState(requestedFilesCount: Int) {
        if (sharedState.isExhausted) return

        val sharedRootTotalPages = repository.allSharedAssetsCount / 20
        sharedState = when {
            requestedFilesCount > 20 -> {
                val nextPage = min(sharedRootTotalPages, ceil(requestedFilesCount / 20f).toInt())
                sharedState.copy(nextPage = nextPage).getNextState(sharedRootTotalPages)
            }
            else -> sharedState.getNextState(sharedRootTotalPages)
        }
    }

    /**
     * A missing LiveData value counts as online.
     */
    private fun isOfflineMode() = modelsLiveData.value?.state == OfflineMode

    private fun getCachedFileAssetWithPath(assetPath: String) = repository.getCachedSharedModelWithPath(assetPath).fileAsset

    private fun isAssetWithPathInCache(storage: String, path: String) = repository.isAssetWithPathInCache(storage, path)

    /**
     * The row is rebuilt as downloaded and sent once to the view as a single-shot event.
     */
    private fun onDownloadedFileReadyForUse(fileAsset: FileAsset) {
        onDownloadedFileReadyEventState.setValue(fileAsset.toUIModel(true))
    }

    /**
     * When the file is not opened, its latest version is fetched without forcing an update, and
     * the cached asset and row are refreshed only if it is still cached.
     */
    private fun onDownloadCompleted(shouldOpen: Boolean, oldFileAssetResUri: String) {
        filesPendingDownload.clear()
        if (!shouldOpen) {
            repository.getLatestAssetVersion(oldFileAssetResUri, isDirectory = false, forceUpdate = false)
                    .subscribe({ updateFileAssetIfNeeded(it) }, Throwable::printStackTrace)
        }
    }

    private fun onFileAssetDeleted(resourceUri: String) {
        refresh()
    }

    /**
     * A refresh empties the list; a next-batch fetch keeps the current models visible.
     */
    private fun setFetchingDataState(shouldRefresh: Boolean, isFetchingNextBatch: Boolean) {
        val dataState = if (isFetchingNextBatch) FetchingNextBatch else FetchingData
        val models = if (shouldRefresh) emptyList() else modelsLiveData.value?.models ?: emptyList()
        setDataState(dataState, models)
    }

    /**
     * Fetch and offline states replace the list, loaded states append to it, and any other state
     * keeps it. For example, 20 shown models plus a LoadingRoot batch of 20 give 40, while
     * FetchingNextBatch keeps the 20 and ignores newModels.
     */
    private fun setDataState(dataState: DataState, newModels: List<UISharedModel>) {
        val previousModels = modelsLiveData.value?.models ?: emptyList()
        val models = when (dataState) {
            RefreshingRoot, FetchingData, OfflineMode -> newModels
            LoadedRoot, LoadingRoot -> previousModels + newModels
            else -> previousModels
        }
        modelsLiveData.value = AssetsData(dataState, models)
    }

    /**
     * Each stream subscription only prints errors; it is owned by compositeDisposable once
     * onViewActive adds it.
     */
    private fun deleteFolderDisposable(): Disposable {
        return NotificationStream.getDeleteFolderFlowable().subscribe({
            handleFolderEvent(it)
        }, Throwable::printStackTrace)
    }

    private fun createFolderDisposable(): Disposable {
        return NotificationStream.getCreateFolderFlowable().subscribe({
            handleFolderEvent(it)
        }, Throwable::printStackTrace)
    }

    private fun restoreFolderDisposable(): Disposable {
        return NotificationStream.getRestoreFolderFlowable().subscribe({
            handleFolderEvent(it)
        }, Throwable::printStackTrace)
    }

    private fun deleteFileDisposable(): Disposable {
        return NotificationStream.getDeleteFileFlowable().subscribe({
            handleFileDeleteEvent(it)
        }, Throwable::printStackTrace)
    }

    private fun createFileDisposable(): Disposable {
        return NotificationStream.getCreateFileFlowable().subscribe({
            handleFileEvent(it)
        }, Throwable::printStackTrace)
    }

    private fun newVersionFileDisposable(): Disposable {
        return NotificationStream.getNewVersionFileFlowable().subscribe({
            handleFileNewVersionEvent(it)
        }, Throwable::printStackTrace)
    }

    private fun newThumbnailFileDisposable(): Disposable {
        return NotificationStream.getNewThumbnailFileFlowable().subscribe({
            handleFileEvent(it)
        }, Throwable::printStackTrace)
    }

    private fun jobCompletedFileDisposable(): Disposable {
        return NotificationStream.getJobCompletedFileFlowable().subscribe({
            handleJobCompletedEvent(it)
        }, Throwable::printStackTrace)
    }

    /**
     * Only folders sitting directly in the shared root affect the list, so deeper folder changes
     * are ignored.
     */
    private fun handleFolderEvent(folderPayloadData: FolderPayloadData) {
        with(folderPayloadData.asset) {
            if (isInSharedRoot(storageType, path))
                refresh()
        }
    }

    private fun handleFileEvent(filePayloadData: FilePayloadData) {
        val storageType = filePayloadData.asset.storageType
        val path = filePayloadData.asset.path

        if (isInSharedRoot(storageType, path)) refresh()
    }

    /**
     * The deleted row is removed in place without a reload, and the current DataState is kept.
     */
    private fun handleFileDeleteEvent(filePayloadData: FilePayloadData) {
        val storageType = filePayloadData.asset.storageType
        val path = filePayloadData.asset.path

        if (!isInSharedRoot(storageType, path)) return

        val prefix = Paths.composeUserlessPrefixFromStorageData(storageType, path)
        val uiModels = modelsLiveData.value!!

        val filteredModels = uiModels.models.filterNot {
            it.path == prefix
        }
        modelsLiveData.value = AssetsData(uiModels.state, filteredModels)
    }

    private fun handleFileNewVersionEvent(newVersionFilePayloadData: NewVersionFilePayloadData) {
        val newFileAsset = newVersionFilePayloadData.fileInfo.toFileAsset(true)
        updateFileAssetIfNeeded(newFileAsset)
    }

    /**
     * Null file types are skipped; the cache is only updated when the results contain both a VWG
     * and a VGX asset.
     */
    private fun handleJobCompletedEvent(jobCompletedPayloadData: JobCompletedFilePayloadData) {
        val results = jobCompletedPayloadData.results
        val assets = results.map(JobCompletedResult::data)

        val fileTypes = ArrayList<String>()
        assets.map(FileAsset::fileType).forEach { if (it != null) fileTypes.add(it) }
        if (fileTypes.contains("VWG") && fileTypes.contains("VGX"))
            updateVwxAssetIfNeeded(jobCompletedPayloadData)
    }

    /**
     * Cache paths are built as storage type, a slash, then the prefix, the same form used in
     * updateVwxAssetIfNeeded.
     */
    private fun hideJobIndicatorIfNeeded(storageType: String, prefix: String) {
        if (isAssetWithPathInCache(storageType, prefix)) {
            val cachedFileAsset = getCachedFileAssetWithPath("$storageType/$prefix")
            val resUri = extractPathFromResourceUri(cachedFileAsset.resourceUri)
            //if there are more than one jobs running, we should not hide the indicator
            if (jobsManager.countRunningJobsForModel(resUri) <= 1)
                updateModelInUI(cachedFileAsset, false)
        }
    }

    /**
     * Only assets already in the cache are touched, and the cache is updated before the row so the
     * UI model reflects the new asset.
     */
    private fun updateFileAssetIfNeeded(newFileAsset: FileAsset) {
        with(newFileAsset) {
            if (isAssetWithPathInCache(storageType, prefix)) {
                repository.updateAssetInCache(this)
                updateModelInUI(this)
            }
        }
    }

    /**
     * Updates the cache only; no row change is posted, so the view sees the new data on its next
     * read.
     */
    private fun updateVwxAssetIfNeeded(jobCompletedPayloadData: JobCompletedFilePayloadData) {
        val fileData = jobCompletedPayloadData.asset
        val (storageType, prefix) = fileData.storageType to fileData.path
        if (isAssetWithPathInCache(storageType, prefix)) {
            val cachedFile = getCachedFileAssetWithPath("$storageType/$prefix")
            val updatedFileAsset = cachedFile.copyWithProcess3DCompletedData(jobCompletedPayloadData)
            repository.updateAssetInCache(updatedFileAsset)
        }
    }

    /**
     * hasJobRunning defaults to false, so any call that omits it also clears the job indicator.
     */
    private fun updateModelInUI(fileAsset: FileAsset, hasJobRunning: Boolean = false) {
        val isDownloaded = repository.isAssetDownloaded(fileAsset)
        val model = fileAsset.toUIModel(isDownloaded, hasJobRunning)
        onModelChangedEvent.postValue(model)
    }

    /**
     * Trimming both sides makes "s3/" and "s3" compare equal; an asset whose parent is a subfolder
     * of the root does not match.
     */
    private fun isInSharedRoot(storageType: String, storagePrefix: String): Boolean {
        val prefix = Paths.composeUserlessPrefixFromStorageData(storageType, storagePrefix)
        val parentDir = Paths.getParentDir(prefix)!!
        return trimEndingPathSeparator(parentDir) == trimEndingPathSeparator(ROOT_PATH)
    }

    /**
     * Shared by the 3D and PDF checks: the file name must resolve to the BRIRIVEX type and the
     * cached asset must be valid.
     */
    private fun canProcessBririvexFile(model: UISharedModel): Boolean {
        val fileAsset = getCachedFileAssetWithPath(model.path)
        return (FileInfoUtils.getFileTypeFromName(model.name) == FileInfo.FILETYPE.BRIRIVEX
                && fileAsset.isValid)
    }

    /**
     * The copy keeps the page cursor; the reset happens in requestSharedAssets.
     */
    private fun setSharedStateDirty() {
        sharedState = sharedState.copy(isDirty = true)
    }

    /**
     * The state must leave OfflineMode before refresh, or refresh would return early.
     */
    private fun onUserAndSessionCookiesRequestSuccess() {
        setDataState(LoadingRoot, emptyList())
        refresh()
    }

    /**
     * Only logs the error and notifies the view; the DataState is not changed.
     */
    private fun onUserAndSessionCookiesRequestFailed(throwable: Throwable) {
        NomadLogger.logError(this::class.java.simpleName, "The user or cookie request failed when the network connectivity came.", throwable)
        onCookiesRequestFailedEvent.value = Event(true)
    }
}
