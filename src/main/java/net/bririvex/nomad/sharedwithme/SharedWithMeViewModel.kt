package net.bririvex.nomad.sharedwithme

import android.app.Application
import android.os.Parcelable
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.MutableLiveData
import com.google.ar.core.ArCoreApk
import io.reactivex.Flowable
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.util.Date
import net.bririvex.ResourceUriComposer
import net.bririvex.architecture.events.Event
import net.bririvex.genericutils.extractOwnerFromResourceUri
import net.bririvex.genericutils.extractPathFromResourceUri
import net.bririvex.genericutils.removeLastPathComponent
import net.bririvex.genericutils.trimEndingPathSeparator
import net.bririvex.genericutils.connectivity.ConnectivityChangesConsumer
import net.bririvex.genericutils.connectivity.NetworkState
import net.bririvex.nomad.data.FileInfo
import net.bririvex.nomad.data.PreferencesConstants
import net.bririvex.nomad.data.api.retrofit.models.FileAsset
import net.bririvex.nomad.data.api.retrofit.models.jobs.Job
import net.bririvex.nomad.data.api.retrofit.models.mount.MountingResponse
import net.bririvex.nomad.data.api.retrofit.models.sharedlink.SharedLink
import net.bririvex.nomad.data.api.retrofit.models.sharedlink.SharedLinkFile
import net.bririvex.nomad.data.api.retrofit.models.sharedlink.SharedLinkFolder
import net.bririvex.nomad.data.jobs.JobsManager
import net.bririvex.nomad.filelist.FileActionIntentComposer
import net.bririvex.nomad.filelist.FileListContracts
import net.bririvex.nomad.main.FilesUiAction
import net.bririvex.nomad.main.FilesViewModel
import net.bririvex.nomad.session.Session
import net.bririvex.nomad.shared.SharedFileDeleteController
import net.bririvex.nomad.sharedlinks.composeSyntheticPresentationLink
import net.bririvex.nomad.sharedwithme.data.UISharedWithMeModel
import net.bririvex.nomad.sharedwithme.data.toUIModel
import net.bririvex.nomad.sharedwithme.data.source.SharedWithMeRepository
import net.bririvex.utils.FileInfoUtils
import net.bririvex.utils.FileType
import net.bririvex.utils.LocalPathParser
import net.bririvex.utils.NomadLogger
import net.bririvex.utils.SingleLiveEvent
import net.bririvex.utils.Paths.changeBririvexExtensionToVwg
import net.bririvex.utils.Paths.concatPath
import net.bririvex.utils.Paths.doesFileExistOnDisk
import net.bririvex.utils.Paths.dropSharedLinkSuffixForNestedItem
import net.bririvex.utils.Paths.equalsIgnorePathSeparators
import net.bririvex.utils.Paths.isLocalPathForLink
import net.bririvex.utils.Paths.isPresentationLink
import net.bririvex.utils.Paths.isSharedLink
import net.bririvex.utils.Paths.rootStorageDirectory
import net.bririvex.utils.extensions.composeSharedLinkAssetLocalPath
import net.bririvex.utils.extensions.getLocalFilePath
import net.bririvex.utils.extensions.localPath
import net.bririvex.utils.extensions.toFileInfo
import net.bririvex.utils.extensions.toUIModel
import net.bririvex.utils.Paths.isDownloadUrlForSharedLink

/** View model for the shared with me part of the application.*/
class SharedWithMeViewModel(application: Application) :
    FilesViewModel<UISharedWithMeModel>(application), ConnectivityChangesConsumer, DownloadListener {

    /** The controller which is used for downloading files.*/
    private lateinit var downloadController: SharedWithMeDownloadController

    /** The saved RecyclerView state. */
    var recyclerViewState: Parcelable? = null

    /** The abstraction over the data layer of the SharedWithMe feature.*/
    private val repository: SharedWithMeRepository

    /** The disposable for the current refresh.*/
    private var refreshDisposable: Disposable? = null

    /** This is a flag which disables the next single refresh.
     */
    var shouldSkipNextRefresh = false

    /* Controllers */

    /** The controller which deletes shared files. */
    override val deleteController = SharedFileDeleteController()

    /** The component which processes errors while loading shared items. */
    private val errorCheckingComponent: ErrorCheckingComponent by lazy {
        ErrorCheckingComponent()
    }

    /* LiveData variables */

    /** The UI actions that need to be executed by the fragment.*/
    val uiActions: MutableLiveData<Event<SharedWithMeUIAction>> = MutableLiveData()

    /** The list of models which are currently displayed in the recycler view.*/
    val sharedWithMeModels: MutableLiveData<List<UISharedWithMeModel>> = MutableLiveData()

    /** Flag for showing a refresh spinner.*/
    val isRefreshingLiveData: MutableLiveData<Boolean> = MutableLiveData()

    /** Live data event which is called when a UISharedWithMeModel is changed in the UI.*/
    val onModelChangedEvent: MutableLiveData<UISharedWithMeModel> = MutableLiveData()

    /** Live data event which is called after all models have been deleted.*/
    val onAllModelsDeletedEvent: MutableLiveData<Event<Boolean>> = MutableLiveData()

    /** Live data event which is called after a folder navigation should be forced.*/
    val onForcedNavigationToFolderEvent: MutableLiveData<Event<Boolean>> = MutableLiveData()

    /** Live data event which is called when the internet connectivity changes.*/
    val onInternetConnectivityChangedEvent: SingleLiveEvent<Boolean> = SingleLiveEvent()

    /* Private variables */

    /** The path to the tempDir files are copied to. */
    private val tempDirPath = Session.requireUser().userFilesDirectory + "/temp/"

    /** The list of files which are currently added to the download queue.*/
    private val filesPendingDownload = mutableListOf<String>()

    init {
        repository = SharedWithMeRepository(application.applicationContext)
    }

    /* View lifecycle */

    /** Saves the most recent RecyclerView state. */
    fun saveRecyclerViewState(recyclerViewState: Parcelable?) {
        this.recyclerViewState = recyclerViewState
    }

    /** Called when the fragment is started.*/
    fun onViewActive() {
        // The consumer is added when the view starts and removed again in onViewInactive.
        NetworkState.startMonitoring()
        NetworkState.addConsumer(this)
        uploadController.uploadPendingFiles(Session.requireUser().login)
    }

    /** Called when the fragment is stopped.*/
    fun onViewInactive() {
        NetworkState.removeConsumer(this)
    }

    /* Folder state */

    fun getCurrentFolderFilesCount(): Int = sharedWithMeModels.value?.size ?: 0

    override fun setIsRefreshing(isRefreshing: Boolean) {
        isRefreshingLiveData.value = isRefreshing
    }

    /* FilesViewModel overrides */

    override fun getNameForModel(model: UISharedWithMeModel) = model.name

    override fun getLocalPathForModel(model: UISharedWithMeModel) = model.localFilePath

    override fun getResourceUriForModel(model: UISharedWithMeModel) = model.resourceUri

    /**
     * An empty folder stack means the root is displayed.
     */
    override fun isInRoot(): Boolean = folderResourceUris.isEmpty()

    override fun isSelectedSingleDirectory() = selectedItems.size == 1 && selectedItems.first().isDirectory

    override fun folderExists(parentFolder: String, folderName: CharSequence) =
        sharedWithMeModels.value?.filter { it.isDirectory }?.any {
            it.name == folderName.toString()
        } ?: false

    override fun isRoot(directoryPath: String) = directoryPath.isEmpty()

    override fun composeResourceUriForNewFolder(folderName: String, currentFolder: String): String =
        ResourceUriComposer.composeResourceUriForNewFolderInSharedWithMe(folderName, currentFolderResourceUri)

    override fun getImagesFromSelectedItems(): Flowable<List<String>> {
        // A single selected folder is expanded into its image models. Any other selection is used
        // as it is.
        val itemsFlowable = if (isSelectedSingleDirectory()) {
            val resourceUri = selectedItems.first().resourceUri
            getImagesInFolder(extractPathFromResourceUri(resourceUri), resourceUri)
        } else {
            Flowable.just(selectedItems)
        }
        return itemsFlowable.map { files -> files.map { extractPathFromResourceUri(it.resourceUri) } }
    }

    override fun onDeleteConfirmation() {
        cleanupSelectedItemsFromUnuploadedFiles()
        // Shared links go through their own delete requests, while regular files go through the
        // delete controller.
        val (links, files) = selectedItems.partition { it.isSharedLink }

        deleteSharedLinks(links)
        deleteFiles(files)
    }

    override fun refreshCurrentFolder() {
        // The flag suppresses exactly one refresh and is reset by that refresh, so setting it
        // twice still skips only once.
        if (shouldSkipNextRefresh) {
            shouldSkipNextRefresh = false
        } else {
            if (isInRoot()) {
                loadRoot()
            } else {
                // The last URI on the stack is the folder on screen. It is reloaded with
                // isNavigatingBack set so it is not pushed onto the stack a second time.
                val currentFolderUri = folderResourceUris.last()
                navigateToFolder(
                    folderPath = getCurrentFolderPathForOffline(currentFolderUri),
                    folderResUri = currentFolderUri,
                    isNavigatingBack = true
                )
            }
        }
    }

    override fun goToParentFolder() {
        // The checks below read folderResourceUris after the base call has handled the step up, so
        // that call must stay first.
        super.goToParentFolder()
        if (folderResourceUris.isEmpty()) {
            loadRoot()
        } else {
            val parentFolderResUri = folderResourceUris.last()
            navigateToFolder(removeLastPathComponent(currentFolder), parentFolderResUri, true)
        }
    }

    /* DownloadListener */

    override fun onFileReadyForUse(fileAsset: FileAsset, assetLocalPath: String?) {
        val cachedAsset = repository.getCachedFileAssetWithResourceUri(fileAsset.resourceUri)
        val model = cachedAsset.toUIModel(
            isDownloaded = true,
            localFilePath = assetLocalPath,
            isSharedLink = assetLocalPath != null && isLocalPathForLink(assetLocalPath),
            isInRoot = isFileAssetInRoot(fileAsset)
        )
        openFile(model, fileAsset)
    }

    override fun onDownloadCompleted() {
        // One latest-version request is started per queued URI. The list can be cleared right
        // after, because each request already holds its URI.
        filesPendingDownload.forEach { resourceUri ->
            repository.getLatestAssetVersion(resourceUri)
                .subscribe({ updateFileAssetIfNeeded(it) }, { it.printStackTrace() })
        }
        filesPendingDownload.clear()
    }

    override fun onDownloadedLinkReadyForUse(sharedLinkLocalPath: String) {
        // Throws if no models are displayed or none has this local path. The link must still be in
        // the displayed list when its download finishes.
        val sharedLinkResourceUri = sharedWithMeModels.value!!
            .first { it.localFilePath == sharedLinkLocalPath }.resourceUri
        val cachedAsset = repository.getCachedFileAssetWithResourceUri(sharedLinkResourceUri)

        repository.updateDownloadedAssetInCache(cachedAsset, sharedLinkLocalPath)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                // The cache is read again after the update, so openFile receives the asset with
                // the downloaded path.
                val updatedAsset = repository.getCachedFileAssetWithResourceUri(sharedLinkResourceUri)
                onFileReadyForUse(updatedAsset, sharedLinkLocalPath)
            }, { it.printStackTrace() })
    }

    /* Jobs */

    override fun startExportPdfJob() {
        super.startExportPdfJob()
        val selectedAssets = selectedItems.map { repository.getCachedFileAssetWithResourceUri(it.resourceUri) }
        jobsManager.startJobs(JobsManager.JobType.EXPORT_PDF, selectedAssets)
    }

    override fun startDistillJob() {
        super.startDistillJob()
        val selectedAssets = selectedItems.map { repository.getCachedFileAssetWithResourceUri(it.resourceUri) }
        jobsManager.startJobs(JobsManager.JobType.DISTILL, selectedAssets)
    }

    override fun isJobInCurrentFolder(jobForID: Job): Boolean {
        val currentFolderPath = extractPathFromResourceUri(currentFolderResourceUri)
        // Throws if the job's file version has no path. The job's folder is the parent of that
        // path.
        val jobFolderPath = removeLastPathComponent(jobForID.fileVersion.path!!)
        return currentFolderPath.equalsIgnorePathSeparators(jobFolderPath)
    }

    /* Connectivity */

    override fun switchToOnline() {
        // A guest without a stored sample files link has it added to the list and saved before the
        // refresh.
        if (Session.type == Session.Type.GUEST && PreferencesConstants.getSampleFilesSharedLink() == null) {
            // A guest without the sample files link gets it added before refreshing.
            repository.getSampleFilesLink()
                .flatMap { addOrUpdateSharedLink(it, true) }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ sampleLink ->
                    PreferencesConstants.setSampleFilesSharedLink(sampleLink.link)
                    refreshCurrentFolder()
                    // The online event is posted only after the refresh has been started.
                    onInternetConnectivityChangedEvent.postValue(true)
                }, { it.printStackTrace() })
        } else {
            refreshCurrentFolder()
            onInternetConnectivityChangedEvent.postValue(true)
        }
    }

    override fun switchToOffline() {
        // Running downloads are cancelled before the offline event and the refresh.
        if (isDownloadRunning()) {
            cancelDownloads()
        }
        onInternetConnectivityChangedEvent.postValue(false)
        refreshCurrentFolder()
    }

    /* Downloads */

    fun downloadFile(
        resourceUri: String,
        fragmentManager: FragmentManager,
        view: FileListContracts.DownloadFileContract.View<UISharedWithMeModel>,
        shouldOpen: Boolean = true
    ) {
        // A new controller is created on every call, bound to the current fragment manager and
        // view. Only the newest one is reachable through downloadController.
        downloadController = SharedWithMeDownloadController(
                fragmentManager,
                view,
                repository,
                this
            )

        val asset = repository.getCachedFileAssetWithResourceUri(resourceUri)
        // The URI is queued so that onDownloadCompleted can fetch its latest version once
        // downloads finish.
        filesPendingDownload.add(asset.resourceUri)

        if (asset.downloadUrl.isDownloadUrlForSharedLink()) {
            downloadController.downloadFileFromSharedLink(asset)
        } else {
            downloadController.downloadFile(asset, -1, shouldOpen)
        }
    }

    /**
     * Downloads the latest versions of the selected items.
     */
    fun downloadSelectedItems(
        fragmentManager: FragmentManager,
        view: FileListContracts.DownloadFileContract.View<UISharedWithMeModel>
    ) {
        downloadController = SharedWithMeDownloadController(
            fragmentManager,
            view,
            repository,
            this
        )
        getLatestSelectedAssetVersion()
            .subscribe(
                { assetsToDownload ->
                    filesPendingDownload.addAll(assetsToDownload.map { it.resourceUri })
                    downloadController.downloadItems(assetsToDownload)
                },
                ::onErrorLoadingFileOrFolder
            )
    }

    fun cancelDownloads() {
        // Requires that one of the download methods or onLinkObtained ran before; otherwise the
        // lateinit controller is not set and this throws.
        downloadController.cancelDownloads()
    }

    fun reinitDownloadController(
        fragmentManager: FragmentManager,
        view: FileListContracts.DownloadFileContract.View<UISharedWithMeModel>
    ) {
        // With nothing pending, the existing controller is kept and no download is resumed.
        if (filesPendingDownload.size == 0) return
        downloadController = SharedWithMeDownloadController(
            fragmentManager,
            view,
            repository,
            this
        )
        downloadController.reinitDownload()
    }

    fun isDownloadRunning(): Boolean {
        // isInitialized is checked first, because reading the lateinit controller before any
        // download call throws.
        if (::downloadController.isInitialized && downloadController.isDownloadRunning()) {
            return true
        }

        return false
    }

    /** Refreshes the current folder when the fragment is reattached.*/
    fun onFragmentReattached() {
        refreshCurrentFolder()
    }

    /** Navigates to a selected folder.
     * @param folderPath
     * @param folderResUri
     * @param isNavigatingBack flag which indicates if the call to this method is for navigating
     *  back. When it is false, [folderResUri] is added to the folder resource URIs.
     * */
    fun navigateToFolder(folderPath: String = "", folderResUri: String, isNavigatingBack: Boolean = false) {
        isRefreshingLiveData.value = true
        if (!isNavigatingBack) {
            folderResourceUris.add(folderResUri)
        }

        // The disposable is kept so that stopCurrentRefresh can cancel this load.
        refreshDisposable = repository.getSharedWithMeModelsForFolder(folderPath, folderResUri)
            .subscribeOn(Schedulers.computation())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(::onSharedFolderModelsLoaded, ::onErrorLoadingFileOrFolder)
    }

    /** Navigates back to the folder, specified by [folderIndex].
     * @param folderPath the folder path.*/
    fun returnToFolder(folderPath: String, folderIndex: Int) {
        // An index of -1 stands for the root. The whole folder stack is cleared and the root list
        // is reloaded.
        if (folderIndex == -1) {
            clearSubDirectoryStates("")
            folderResourceUris.clear()
            loadRoot()
        } else {
            clearSubDirectoryStates(folderPath)
            val prevResUri = folderResourceUris[folderIndex]
            var elementsToRemove = folderIndex + 1
            val resourceUrisCount = folderResourceUris.size
            // Drops every URI after folderIndex so that index becomes the last entry. For example,
            // with 5 URIs and folderIndex 1, elementsToRemove starts at 2 and the loop runs for 2,
            // 3 and 4, removing three URIs and keeping indices 0 and 1.
            while (elementsToRemove < resourceUrisCount) {
                elementsToRemove++
                folderResourceUris.removeLast()
            }

            navigateToFolder(folderPath, prevResUri, true)
        }
    }

    /** Called when a link from a QR code is obtained.*/
    fun onLinkObtained(
        shareableLink: String,
        fragmentManager: FragmentManager,
        view: FileListContracts.DownloadFileContract.View<UISharedWithMeModel>
    ) {
        downloadController = SharedWithMeDownloadController(
            fragmentManager,
            view,
            repository,
            this
        )
        handleUrl(shareableLink)
    }

    /** Handles a click on a model.
     * @param model the clicked [UISharedWithMeModel]. */
    fun onFileClicked(model: UISharedWithMeModel) {
        if (model.isSharedLink) {
            handleSharedLinkClicked(model)
        } else if (model.isSharedPresentation) {
            // Presentations are opened in the browser and not downloaded.
            uiActions.value = Event(SharedWithMeUIAction.OpenPresentationInBrowser(model.resourceUri))
        } else {
            onInteractionWithModel(model)
        }
    }

    /** Mounts or unmounts the selected folder.
     * @param shouldMount flag which indicates if the selected folder should be mounted.
     * Otherwise it should be unmounted.
     */
    fun mountSelectedFolder(shouldMount: Boolean) {
        val selectedItem = selectedItems.first()
        val mountOperation = if (shouldMount) "mount" else "unmount"
        repository.mountFolder(selectedItem.resourceUri, mountOperation)
            .subscribe(
                { mountingResponse ->
                    mountSelectedFolderCallback(selectedItem, mountingResponse)
                },
                { error ->
                    error.printStackTrace()
                }
            )
    }

    /**
     * Handles the response from the server when the mounting is completed.
     * @param selectedFolder the folder which was submitted to be mounted.
     * @param mountingResponse the response from the server when the mounting is completed.
     * This can be either mounted or unmounted.
     */
    private fun mountSelectedFolderCallback(selectedFolder: UISharedWithMeModel, mountingResponse: MountingResponse?) {
        // Pick the matching model among the currently displayed models
        val folderToBeMounted = sharedWithMeModels.value?.firstOrNull {
            it.resourceUri == selectedFolder.resourceUri
        }

        if (folderToBeMounted != null) {
            // A null response is treated as unmounted.
            val isFolderMounted = mountingResponse != null && mountingResponse.isMounted
            val sharedFolderModels = this.sharedWithMeModels.value?.map {
                if (it.resourceUri == folderToBeMounted.resourceUri) {
                    // A model without flags keeps null flags, so its mounted state is not
                    // recorded.
                    val folderMounted = it.flags?.copy(isMounted = isFolderMounted)
                    it.copy(flags = folderMounted)
                } else {
                    it
                }
            }

            sharedWithMeModels.value = sharedFolderModels
        }
    }

    /**
     * Returns true if the current folder has editing permissions.
     */
    fun currentFolderHasEditPermissions(): Boolean {
        // The root is never editable. Inside a folder, an empty model list also returns true,
        // since all() is true for an empty list.
        if (!isInRoot()) {
            // Editing is allowed only if every model in this folder has the modify permission
            return sharedWithMeModels.value?.all {
                it.permissions.contains("modify")
            } ?: false
        }
        return false
    }

    /** Method which handles assets which were uploaded.
     * If the uploaded asset belongs to the currently displayed folder, the displayed models
     * are refreshed with it.
     * @param fileAsset the uploaded FileAsset.*/
    fun onFileUploaded(fileAsset: FileAsset) {
        val localPath = fileAsset.getLocalFilePath()
        val assetOwner = extractOwnerFromResourceUri(fileAsset.resourceUri)
        val isCurrentDirectory = isFileAssetInCurrentFolder(localPath, assetOwner)
        if (isCurrentDirectory) {
            refreshFileAssetOnUploaded(fileAsset)
        }
    }

    /**
     * Migrates local link files to the new storage structure if needed.
     */
    fun migrateLocalLinkFilesIfNeeded(): Single<Boolean> {
        return getFilesNeedMigration().flatMap { needsMigration ->
            if (needsMigration) {
                migrateFiles()
            } else {
                Single.just(false)
            }
        }.subscribeOn(Schedulers.computation())
        .observeOn(AndroidSchedulers.mainThread())
    }

    private fun getFilesNeedMigration(): Single<Boolean> {
        return if (PreferencesConstants.getAreLinksMigrated()) {
            Single.just(false)
        } else {
            repository.getAllLocalFilesFromLinks().map {
                // Migration is needed only when link files exist and some entry outside "links",
                // "files" and "measurements" sits in the storage root.
                it.isNotEmpty() && localFilesFromLinksAreInOldStorage()
            }
        }
    }

    private fun localFilesFromLinksAreInOldStorage(): Boolean {
        // The "links", "files" and "measurements" folders are part of the new storage structure.
        // Any other entry in the local storage needs to be migrated.
        File(rootStorageDirectory()).listFiles()?.forEach {
            if (it.name != "links" &&
                    it.name != "files" &&
                        it.name != "measurements") {
                return true
            }
        }

        return false
    }

    fun migrateFiles(): Single<Boolean> {
        // Every entry outside the new structure is moved under "links" with the same name and then
        // deleted recursively.
        File(rootStorageDirectory()).listFiles()?.filter {
            it.name != "links" &&
                    it.name != "files" &&
                        it.name != "measurements"
        }?.forEach { oldFilesFolder ->
            val newPath = concatPath(listOf(
                rootStorageDirectory(),
                "links",
                oldFilesFolder.name))

            migrateLocalLinkFilesForUserDirectory(oldFilesFolder, newPath)
            oldFilesFolder.deleteRecursively()
        }

        // The flag is set even when nothing was moved, so later calls skip the migration check.
        PreferencesConstants.setAreLinksMigrated(true)
        return Single.just(true)
    }

    private fun migrateLocalLinkFilesForUserDirectory(
        oldUserFilesDirectory: File,
        newUserLocalLinksDirectoryPath: String
    ) {
        oldUserFilesDirectory.listFiles()?.filterNot {
            // Only plain files are moved; subdirectories are removed with the old folder.
            it.isDirectory
        }?.forEach { oldLocalLinkFile ->
            val newLocalFilePath = concatPath(
                listOf(
                    newUserLocalLinksDirectoryPath,
                    oldLocalLinkFile.name
                )
            )

            val newFile = File(newLocalFilePath)
            // Overwrite is enabled so that an interrupted earlier run, which left a copy at the
            // target, does not make the copy fail.
            oldLocalLinkFile.copyTo(newFile, true)
            oldLocalLinkFile.delete()
        }
    }

    /** Refreshes [sharedWithMeModels] with the newest version of the passed FileAsset.
     *
     * The behaviour changes based on whether the file exists in the currently presented models
     * list or not. If it does not exist, a model gets added to the list. Otherwise, the existing
     * model is updated with the details from the passed FileAsset.
     *
     * @param fileAsset the uploaded FileAsset.
     *
     * @see isUploadedFileInUI
     */
    private fun refreshFileAssetOnUploaded(fileAsset: FileAsset) {
        repository.addOrUpdateFileAssetInCache(fileAsset)

        if (isUploadedFileInUI(fileAsset).not()) {
            // A newly uploaded file inherits the permissions of the first displayed model, or an
            // empty list when none are displayed.
            val currentPermissions = sharedWithMeModels.value?.firstOrNull()?.permissions
            val model = fileAsset.toUIModel(
                isDownloaded = true,
                permissions = currentPermissions ?: listOf(),
                isInRoot = isFileAssetInRoot(fileAsset)
            )
            // Throws if no model list has been loaded yet.
            val currentSharedWithMeModels = sharedWithMeModels.value!!.toMutableList()
            // The result is ordered newest shared first, like every other update of this list.
            val newModelsList = ArrayList(currentSharedWithMeModels + model).sortedByDescending { it.dateShared }
            sharedWithMeModels.value = newModelsList
        } else {
            updateModelInUI(fileAsset)
        }
    }

    private fun isUploadedFileInUI(fileAsset: FileAsset): Boolean {
        return sharedWithMeModels.value?.any {
            it.localFilePath == fileAsset.getLocalFilePath()
        } ?: false
    }

    /**
     * Returns true if the asset which is currently being uploaded has an owner equal to the
     * owner of the currently selected folder and is located in that folder.
     */
    private fun isFileAssetInCurrentFolder(localPath: String, username: String): Boolean {
        val currentFolderUri = currentFolderResourceUri
        val currentFolderOwner = extractOwnerFromResourceUri(currentFolderUri)
        val currentFolderPath = extractPathFromResourceUri(currentFolderUri)
        // The asset's folder is the parent of its storage prefix. The asset only counts as being
        // in the current folder when both the owner and that parent path match.
        val assetFolderPath = LocalPathParser(localPath, FileType.DEFAULT).storagePrefix
        return currentFolderOwner == username &&
                currentFolderPath.equalsIgnorePathSeparators(removeLastPathComponent(assetFolderPath))
    }

    /** Returns true when the latest version of the model's file should be requested before
     * opening it: the device is online and the file is a PDF without related files.
     * @param model the clicked model.
     * @see requestFileLatestVersionAndOpen Called when the file needs to be refreshed.
     * */
    private fun shouldRequestLatestVersion(model: UISharedWithMeModel): Boolean {
        val cachedFileAsset = repository.getCachedFileAssetWithResourceUri(model.resourceUri)
        // All three must hold: online, a PDF by name, and no related files in the cached asset.
        return NetworkState.isOnline() &&
            FileInfoUtils.getFileTypeFromName(cachedFileAsset.name) == FileInfo.FILETYPE.PDF &&
            cachedFileAsset.related.isEmpty()
    }

    /** Fetches the latest file version and opens it. The PDF files contain related files,
     * which might be updated.
     * @param model the clicked [UISharedWithMeModel].*/
    private fun requestFileLatestVersionAndOpen(model: UISharedWithMeModel) {
        isRefreshingLiveData.value = true
        // doOnNext refreshes the cache and the displayed model before openFile receives the asset.
        repository.getLatestAssetVersion(model.resourceUri)
            .observeOn(AndroidSchedulers.mainThread())
            .doOnNext { updateFileAssetIfNeeded(it) }
            .subscribeOn(Schedulers.io())
            .subscribe({ fileAsset ->
                    isRefreshingLiveData.value = false
                    openFile(model, fileAsset)
                },
                {
                    it.printStackTrace()
                    isRefreshingLiveData.value = false
                    openFile(model, repository.getCachedFileAssetWithResourceUri(model.resourceUri))
                })
    }

    /** Deletes the passed files.
     * @param filesToDelete */
    private fun deleteFiles(filesToDelete: List<UISharedWithMeModel>) {
        val resourceUris = filesToDelete.map { it.resourceUri }

        val deleteFileObservable = deleteController.deleteFilesFlowable(resourceUris)

        val disposable = deleteFileObservable.subscribe({ resourceUri ->
            val deletedModel = sharedWithMeModels.value?.first { it.resourceUri == resourceUri }!!
            filesUiAction.value = Event(FilesUiAction.ShowSubmittedForDeleteToast(deletedModel))
            refreshCurrentFolder()
        }, { it.printStackTrace() })

        deleteDisposable = disposable
    }

    /** Deletes the passed shared links.
     * @param sharedLinks the links to be deleted.*/
    private fun deleteSharedLinks(sharedLinks: List<UISharedWithMeModel>) {
        // flatMapSingle runs the deletions concurrently, so models may be removed in any order. An
        // error ends the stream, and the completion event is then not sent.
        Observable.fromIterable(sharedLinks)
            .flatMapSingle {
                if (it.isDirectory)
                    repository.deleteSharedLinkFolder(it.resourceUri).map { _ -> it }
                else
                    repository.deleteSharedLinkFile(it.resourceUri).map { _ -> it }
            }.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ sharedWithMeModel ->
                removeModelFromCache(sharedWithMeModel)
            }, {
                it.printStackTrace()
            }, {
                // After every shared link is deleted, fire an event telling that the deletion of all links is completed.
                onAllModelsDeletedEvent.value = Event(true)
            })
    }

    /** Forces navigation to the folder of the passed shared link.
     * @param sharedLink the shared link folder to navigate to.
     */
    private fun navigateToSharedViaLinkFolder(sharedLink: SharedLinkFolder) {
        isRefreshingLiveData.value = true
        // The URI is pushed before the forced navigation event, so observers see the deeper folder
        // on the stack.
        folderResourceUris.add(sharedLink.resourceUri)
        onForcedNavigationToFolderEvent.value = Event(true)

        val sharedWithMeModelSingle = repository.onSharedLinkFolderLoaded(sharedLink)
        sharedWithMeModelSingle
            .subscribeOn(Schedulers.computation())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ sharedFolderModels ->
                    onSharedFolderModelsLoaded(sharedFolderModels)
                },
                { it.printStackTrace() }
            )
    }

    /** Shows the latest version of the shared with me models, stored in dataSource.
     * @see onRootModelsLoaded */
    private fun loadRoot() {
        isRefreshingLiveData.value = true
        refreshDisposable = repository.getRootSharedWithMeModels()
            .subscribeOn(Schedulers.computation())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(::onRootModelsLoaded, ::onErrorLoadingFileOrFolder)
    }

    /** Stops the refresh spinner and displays the loaded root models, newest shared first. */
    private fun onRootModelsLoaded(rootModels: List<UISharedWithMeModel>) {
        isRefreshingLiveData.value = false
        sharedWithMeModels.value = rootModels.sortedByDescending { it.dateShared }
    }

    /** Stops the refresh spinner and displays the loaded folder models, newest shared first. */
    private fun onSharedFolderModelsLoaded(sharedFolderModels: List<UISharedWithMeModel>) {
        isRefreshingLiveData.value = false
        sharedWithMeModels.value = sharedFolderModels.sortedByDescending { it.dateShared }
    }

    /** Opens the file by sending events to the UI to handle the file.
     *
     * If the passed model is for a shared link, the file is copied to a temp directory and
     * the UI is given the path to that copy. */
    private fun openFile(model: UISharedWithMeModel, fileAsset: FileAsset) {
        // Files are unlocked before any dialog or activity event is sent.
        filesLocked = false

        val arCoreAvailability = ArCoreApk.getInstance().checkAvailability(getApplication())
        val fileName = fileAsset.name
        val shouldOpenVgxChoosingDialog = shouldOpenVgxChooser(
            fileName,
            arCoreAvailability)

        // For a shared link this clears the temp directory and copies the link file into it. It
        // must run before the related files are copied below, or that clearing would delete them
        // again.
        val workModel = if (model.isSharedLink) {
            getModelForWorkLinkFile(model)
        } else {
            model
        }

        // Related snaps and measurements are copied only for a PDF opened from a shared link,
        // matching the temp paths set in updateFileInfoForPdfFromSharedLink.
        if (FileInfoUtils.getFileTypeFromName(workModel.name) == FileInfo.FILETYPE.PDF && model.isSharedLink) {
            copyRelatedFilesToTempFolder(fileAsset.related)
        }

        if (shouldOpenVgxChoosingDialog) {
            uiActions.value = Event(
                SharedWithMeUIAction.ShowVgxChoosingFragment(
                    workModel.name, workModel.localFilePath))
        } else {
            val fileInfo = convertFileAssetToFileInfo(fileAsset, workModel)
            val uiActionData = FileActionIntentComposer.composeIntentDataForFileInfo(
                fileInfo,
                workModel.localFilePath,
                currentFolderHasEditPermissions())
            uiActions.value = Event(SharedWithMeUIAction.StartActivity(uiActionData))
        }
    }

    /**
     * Converts the passed FileAsset to a FileInfo object.
     */
    private fun convertFileAssetToFileInfo(fileAsset: FileAsset, workModel: UISharedWithMeModel): FileInfo {
        val result = fileAsset.toFileInfo()
        // The same PDF and shared link test as in openFile, so the FileInfo points at the temp
        // copies exactly when they were made.
        if (FileInfoUtils.getFileTypeFromName(workModel.name) == FileInfo.FILETYPE.PDF && workModel.isSharedLink) {
           updateFileInfoForPdfFromSharedLink(result, workModel.localFilePath)
        }

        return result
    }

    /**
     * Points the local paths of the fileInfo and its related files to the temp directory copies.
     */
    private fun updateFileInfoForPdfFromSharedLink(fileInfo: FileInfo, workModelLocalPath: String?) {
        fileInfo.localFilePath = workModelLocalPath
        fileInfo.related.forEach {
            it.localFilePath = tempDirPath + '/' + it.name
        }

        fileInfo.relatedFiles.forEach {
            it.value.localFilePath = tempDirPath + '/' + it.value.name
        }
    }

    /**
     * Copies the related snaps and measurements of a PDF to the temp folder.*/
    private fun copyRelatedFilesToTempFolder(relatedFiles: List<FileAsset>) {
        relatedFiles.forEach { fileAsset ->
            val fileType = FileInfoUtils.getFileTypeFromName(fileAsset.name)
            if (fileType == FileInfo.FILETYPE.SNAP ||
                fileType == FileInfo.FILETYPE.MEASUREMENT) {
                val destinationPath = tempDirPath + fileAsset.name
                val localPath = fileAsset.composeSharedLinkAssetLocalPath()
                val sourceFile = File(localPath)
                val tempFile = File(destinationPath)
                // copyTo does not overwrite and throws if the target exists. The temp directory is
                // emptied by the earlier getModelForWorkLinkFile call, so name clashes can only
                // come from two related files with the same name.
                sourceFile.copyTo(tempFile)
            }
        }
    }

    private fun getModelForWorkLinkFile(model: UISharedWithMeModel): UISharedWithMeModel {
        val copiedPathAndName = copyAndRenameLinkFile(model.localFilePath, model.name)
        val localFilePath = copiedPathAndName.first
        return model.copy(
            name = copiedPathAndName.second,
            localFilePath = localFilePath
        )
    }

    private fun copyAndRenameLinkFile(filePath: String, name: String): Pair<String, String> {
        var retName = name
        cleanOrCreateTempDir()
        if (FileInfoUtils.getFileTypeFromName(retName) == FileInfo.FILETYPE.BRIRIVEX) {
            retName = changeBririvexExtensionToVwg(retName)
        }
        // A Bririvex file is copied under its name with the extension changed by
        // changeBririvexExtensionToVwg.
        val destinationPath = tempDirPath + retName
        val sourceFile = File(filePath)
        val tempFile = File(destinationPath)
        sourceFile.copyTo(tempFile)
        return Pair(destinationPath, retName)
    }

    private fun cleanOrCreateTempDir() {
        val tempDir = File(tempDirPath)
        if (!tempDir.exists()) {
            // mkdir creates only the last directory level, so the user files directory must
            // already exist.
            tempDir.mkdir()
        } else {
            tempDir.listFiles()?.forEach {
                it.deleteRecursively()
            }
        }
    }

    private fun isDownloadNeeded(localFilePath: String?) =
        !doesFileExistOnDisk(localFilePath)

    /**
     * The chooser is shown only for VGX files when ARCore reports the device as supported.
     */
    private fun shouldOpenVgxChooser(fileName: String, arCoreAvailability: ArCoreApk.Availability) =
        FileInfoUtils.getFileTypeFromName(fileName) == FileInfo.FILETYPE.VW_VGX && arCoreAvailability.isSupported

    /** If an asset with the same path as the passed fileAsset is in the cache, the cache is
     * updated with the newest details from the fileAsset and the displayed model is updated.*/
    private fun updateFileAssetIfNeeded(fileAsset: FileAsset) {
        // Only assets already cached by storage type and prefix are updated; others are ignored.
        if (repository.isAssetWithPathInCache(fileAsset.storageType, fileAsset.prefix)) {
            repository.updateAssetInCache(fileAsset)
            updateModelInUI(fileAsset)
        }
    }

    private fun updateModelInUI(fileAsset: FileAsset) {
        val isSharedLink = fileAsset.downloadUrl.isDownloadUrlForSharedLink()
        val sharedLinkLocalPath = if (isSharedLink) {
            fileAsset.composeSharedLinkAssetLocalPath()
        } else {
            null
        }
        val isDownloaded = repository.isAssetDownloaded(fileAsset, sharedLinkLocalPath)
        // Shared-by details are looked up only for non-link assets while the root is shown;
        // otherwise they stay null.
        val sharedAssetInfo = if (isInRoot() && !isSharedLink) {
            repository.getSharedByInfoForAsset(fileAsset)
        } else {
            null
        }

        val asset = repository.getCachedFileAssetWithResourceUri(fileAsset.resourceUri)
        val isFileAssetInRoot = isFileAssetInRoot(fileAsset)
        val modelUpdated = asset.toUIModel(
            isDownloaded = isDownloaded,
            ownerName = sharedAssetInfo?.fOwnerName,
            owner = sharedAssetInfo?.fOwner,
            ownerEmail = sharedAssetInfo?.fOwnerEmail,
            localFilePath = sharedLinkLocalPath,
            isSharedLink = isSharedLink,
            isInRoot = isFileAssetInRoot,
            permissions = if (currentFolderHasEditPermissions()) listOf("modify") else listOf())

        onModelChangedEvent.value = modelUpdated
    }

    /**
     * Returns whether the provided asset is in the root folder or not.
     * An asset is in the root when its prefix is equal to its name.
     */
    private fun isFileAssetInRoot(fileAsset: FileAsset) = fileAsset.prefix == fileAsset.name

    private fun onErrorLoadingFileOrFolder(throwable: Throwable) {
        errorCheckingComponent.processSharedWithMeError(throwable,
            { resourceUri -> repository.deleteSharedLinkFile(resourceUri) },
            { resourceUri -> repository.deleteSharedLinkFolder(resourceUri) },
            ::handleSharedLinkException
        )
    }

    /** Returns the path of the currently displayed shared folder.
     * @return the path from the folder URI, or the current folder if that path is empty.*/
    private fun getCurrentFolderPathForOffline(currentFolderUri: String) =
        extractPathFromResourceUri(currentFolderUri).takeIf { it.isNotEmpty() }
            ?: currentFolder

    /** Handles the url that was read from user's QR code.
     * @param url the url contained in the QR code.*/
    private fun handleUrl(url: String) {
        when {
            // For a link to a nested item, the suffix is dropped before the link is requested.
            isSharedLink(url) -> requestSharedFile(dropSharedLinkSuffixForNestedItem(url))
            isPresentationLink(url) -> addPresentation(url)
            else -> uiActions.value = Event(SharedWithMeUIAction.ShowNotSupportedQrCodeMessage)
        }
    }

    /** Requests the Shared Link and handles the loaded link.
     * @param sharedFileUrl the Url of the Shared Link.*/
    private fun requestSharedFile(sharedFileUrl: String) {
        repository.requestSharedLink(sharedFileUrl)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { sharedLink ->
                    onSharedLinkLoaded(sharedLink!!, true)
                },
                { e ->
                    NomadLogger.logError("sharedLink", "Request the shared link with url: $sharedFileUrl failed.", e)
                    uiActions.value = Event(SharedWithMeUIAction.ShowLinkUnshared)
                }
            )
    }

    private fun addPresentation(url: String) {
        repository.getLinkSummary(url).observeOn(Schedulers.io()).flatMap { linkSummary ->
            repository.insertOrUpdatePresentation(url, linkSummary).map { entity ->
                composeSyntheticPresentationLink(linkSummary, url, entity.dateScanned)
            }
        }.map { sharedLink ->
            sharedLink.toUIModel()
        }.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { model ->
                    val wasModelInUI = getUIModelWithResourceUriFromCache(model.resourceUri) != null

                    // A presentation that is not displayed yet is added; one that is displayed is
                    // replaced and the list is sorted again.
                    if (wasModelInUI.not()) {
                        val currUIList = sharedWithMeModels.value!!.toMutableList()
                        currUIList.add(model)
                        sharedWithMeModels.value = currUIList.sortedByDescending { it.dateShared }
                    } else {
                        updateUISharedWithMeModel(model, true)
                    }

                    // The presentation opens in the browser whether it was added or only updated.
                    uiActions.value = Event(SharedWithMeUIAction.OpenPresentationInBrowser(model.resourceUri))
                },
                { it.printStackTrace() }
            )
    }

    /** Called after we get the shared link.
     * @param sharedLink the new [SharedLink] which we want to handle.
     * @param wasScanned flag which indicates whether the link was scanned by the user.
     * This flag influences on whether the [SharedLink] is ordered below or above other shared
     * items. */
    private fun onSharedLinkLoaded(sharedLink: SharedLink, wasScanned: Boolean) =
        addOrUpdateSharedLink(
            sharedLink,
            wasScanned
        ).subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                onSharedLinkAddedToCache(sharedLink)
            }, { throwable ->
                throw throwable
            })

    /** Handle adding to the cache for a shared link.
     * @param sharedLink the new SharedLink which we want to handle.*/
    private fun onSharedLinkAddedToCache(sharedLink: SharedLink) {
        if (sharedLink is SharedLinkFile) {
            // The model is expected in the displayed list here because addOrUpdateSharedLink
            // either inserted it or replaced it before emitting. If it is missing, the !! throws.
            val model = sharedWithMeModels.value?.find { it.resourceUri == sharedLink.asset.resourceUri }!!
            onInteractionWithModel(model)
        } else if (sharedLink is SharedLinkFolder) {
            // The pending refresh is disposed first; otherwise its result could arrive after the
            // link folder loads and overwrite the displayed models.
            stopCurrentRefresh()
            // The link folder's name becomes the current folder path that later relative paths are
            // built from.
            currentFolder = sharedLink.asset.name
            navigateToSharedViaLinkFolder(sharedLink)
        }
    }

    /** Updates the cached version of the passed shared link and its displayed model.
     * @param sharedLink the new [SharedLink] which will replace its older version in cache.
     * @param wasScanned flag which indicates whether the link was scanned by the user.
     * This flag influences on whether the [sharedLink] is ordered below or above other shared
     * items. */
    private fun updateSharedLink(
        sharedLink: SharedLink,
        wasScanned: Boolean
    ) = repository.updateSharedLinkDateIfScanned(sharedLink.link, wasScanned)
        .observeOn(AndroidSchedulers.mainThread())
        .map { sharedLinkEntity ->
        when (sharedLink) {
            is SharedLinkFile -> {
                val asset = sharedLink.asset
                repository.updateAssetInCache(asset)
                val localPath = sharedLink.localPath
                val isDownloaded = repository.isAssetDownloaded(asset, localPath)
                val uiSharedWithMeModelUpdated = sharedLink.toUIModel(
                    isSharedLinkDownloaded = isDownloaded,
                    dateShared = Date(sharedLinkEntity.dateScanned)
                )
                updateUISharedWithMeModel(uiSharedWithMeModelUpdated, wasScanned)
            }

            is SharedLinkFolder -> {
                val uiModelUpdated = sharedLink.toUIModel(
                    dateShared = Date(sharedLinkEntity.dateScanned)
                )
                updateUISharedWithMeModel(uiModelUpdated, wasScanned)
            }

            else -> throw IllegalStateException("An unexpected type.")
        }
    }.map {
        sharedLink
    }

    private fun updateUISharedWithMeModel(uiSharedWithMeModel: UISharedWithMeModel, shouldReorder: Boolean) {
        val result = sharedWithMeModels.value?.map {
            if (it.resourceUri == uiSharedWithMeModel.resourceUri)
                uiSharedWithMeModel
            else
                it
        }

        // Only scanned links get a new scan date, so only they need the list sorted again.
        sharedWithMeModels.value = if (shouldReorder) {
            result?.sortedByDescending { it.dateShared }
        } else {
            result
        }
    }

    /** Stops the current refresh. We use it when we scan a new link and we need to change the
     * current folder.*/
    private fun stopCurrentRefresh() {
        if (refreshDisposable != null && !refreshDisposable!!.isDisposed) {
            refreshDisposable!!.dispose()
        }
    }

    /** Returns true when a Bririvex file has not been processed yet, which shows as a size of 0.*/
    private fun shouldDisplayFileNotProcessedDialog(model: UISharedWithMeModel) =
        FileInfoUtils.getFileTypeFromName(model.name) == FileInfo.FILETYPE.BRIRIVEX && model.fullSize == 0L

    /** Adds a shared link in cache.
     * @param sharedLink the created shared link.*/
    private fun addSharedLinkInCache(sharedLink: SharedLink): Single<SharedLink> {
        return repository.addSharedLinkInCacheAndDatabase(sharedLink)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .map { sharedLinkEntity ->
            val currentModelsCache = sharedWithMeModels.value ?: listOf()
            val uiSharedWithMeModel = when (sharedLink) {
                is SharedLinkFile -> sharedLink.toUIModel(
                    isSharedLinkDownloaded = false,
                    dateShared = Date(sharedLinkEntity.dateScanned)
                )

                is SharedLinkFolder -> sharedLink.toUIModel(
                    dateShared = Date(sharedLinkEntity.dateScanned)
                )

                else -> throw IllegalStateException()
            }

            // The new link is placed by its scan date among the existing models.
            sharedWithMeModels.value = (currentModelsCache + uiSharedWithMeModel).sortedByDescending { it.dateShared }

            sharedLink
        }
    }

    /** Called when an asset is clicked. Shows the not processed dialog for unprocessed
     * Bririvex files, requests a download if the file is not on disk, requests the latest
     * version when [shouldRequestLatestVersion] is true, and otherwise calls [openFile].
     * @param model the selected model.*/
    private fun onInteractionWithModel(model: UISharedWithMeModel) {
        when {
            // The order matters: unprocessed Bririvex files are stopped first, then missing
            // files are downloaded, and only files on disk reach the latest-version check or open.
            shouldDisplayFileNotProcessedDialog(model) -> {
                uiActions.value = Event(SharedWithMeUIAction.ShowNotProcessedDialog(model.localFilePath))
                filesLocked = false
            }

            isDownloadNeeded(model.localFilePath) ->
                uiActions.value = Event(SharedWithMeUIAction.ExecuteWithContextData { fm, view ->
                    downloadFile(model.resourceUri, fm, view)
                })

            shouldRequestLatestVersion(model) -> {
                requestFileLatestVersionAndOpen(model)
            }

            else -> {
                val cachedFileModel = repository.getCachedFileAssetWithResourceUri(model.resourceUri)
                openFile(model, cachedFileModel)
            }
        }
    }

    private fun handleSharedLinkClicked(model: UISharedWithMeModel) {
        val itemPathInCurrentFolder = getPathForModelInCurrentFolder(model.name)
        repository.getSharedLinkToHasNewerVersion(model.resourceUri, itemPathInCurrentFolder)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                    val sharedLink = it.first
                    val hasNewerVersion = it.second

                    // The newer version message is shown only when an older copy was already
                    // downloaded.
                    if (model.isDownloaded && hasNewerVersion) {
                        uiActions.value = Event(SharedWithMeUIAction.ShowNewerVersionMessage)
                    }

                    // A click is not a scan, so the list keeps its order.
                    onSharedLinkLoaded(sharedLink, false)
                }, ::onErrorLoadingFileOrFolder
            )
    }

    /**
     * Returns a latest version for each selected asset from the repository cache.
     * Called before downloading selected items.
     */
    private fun getLatestSelectedAssetVersion(): Single<List<FileAsset>> {
        return Observable.fromIterable(selectedItems)
            .flatMapSingle { uiSharedWithMeModel ->
                when {
                    uiSharedWithMeModel.isSharedLink -> {
                        requestSelectedSharedLinkLatestVersion(uiSharedWithMeModel)
                    }
                    else -> Single.just(uiSharedWithMeModel)
                }
            }.map { uiSharedWithMeModel ->
                repository.getCachedFileAssetWithResourceUri(uiSharedWithMeModel.resourceUri)
            }.toList()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
    }

    private fun requestSelectedSharedLinkLatestVersion(selectedModel: UISharedWithMeModel): Single<UISharedWithMeModel> {
        val itemPathInCurrentFolder = getPathForModelInCurrentFolder(selectedModel.name)
        return repository.getSharedLinkToHasNewerVersion(selectedModel.resourceUri, itemPathInCurrentFolder)
            .flatMap { (latestSharedLink, hasNewerVersion) ->
                if (hasNewerVersion) {
                    addOrUpdateSharedLink(latestSharedLink, false)
                } else {
                    Single.just(latestSharedLink)
                }
            }.map {
                selectedModel
            }
    }

    private fun getPathForModelInCurrentFolder(modelName: String): String {
        // The path of the current folder + the model name
        val folderToDownloadPath = trimEndingPathSeparator(currentFolder)
        // For example, currentFolder "Docs/" and name "a.pdf" give "Docs/a.pdf".
        return "$folderToDownloadPath/$modelName"
    }

    /** Handles errors of [SharedLinkFile] or [SharedLinkFolder], which are loaded from the Shared with me tab.
     * @param throwable *
     * Custom Exception types are used depending on the Shared Link which failed to load:
     * @see SharedWithMeException.SharedLinkFileException
     * @see SharedWithMeException.SharedLinkFolderException
     * @see SharedWithMeException.SharedObjectNotFoundException
     */
    private fun handleSharedLinkException(throwable: Throwable) {
        filesLocked = false

        when (throwable) {
            is SharedWithMeException.SharedLinkFileException -> {
                val modelCached = getUIModelWithResourceUriFromCache(
                    throwable.resourceUri)
                uiActions.value = Event(SharedWithMeUIAction.ShowLinkUnshared)
                // The error is shown even when the link is no longer displayed; removal is then
                // skipped.
                modelCached?.let {
                    removeModelFromCache(it)
                }
            }
            is SharedWithMeException.SharedLinkFolderException -> {
                uiActions.value = Event(SharedWithMeUIAction.ShowLinkUnshared)
                resetStateAfterFolderError(throwable)
            }
            is SharedWithMeException.SharedObjectNotFoundException -> {
                resetStateAfterFolderError(throwable)
            }
            else -> throwable.printStackTrace()
        }
    }

    /** Resets the state of the app back to the root directory of the Shared with me tab.
     * @param throwable the error which caused the reset.
     */
    private fun resetStateAfterFolderError(throwable: Throwable) {
        // Clears the current path and folder stack before the forced navigation event, so the UI
        // returns to the root before the root reload starts.
        throwable.printStackTrace()
        currentFolder = ""
        folderResourceUris.clear()
        onForcedNavigationToFolderEvent.value = Event(true)
        loadRoot()
    }

    private fun removeModelFromCache(uiSharedWithMeModel: UISharedWithMeModel) {
        repository.removeAssetFromCache(uiSharedWithMeModel.resourceUri)
        val currentSharedWithMeModels = sharedWithMeModels.value ?: listOf()
        sharedWithMeModels.value = currentSharedWithMeModels.filter {
            it.resourceUri != uiSharedWithMeModel.resourceUri
        }.sortedByDescending { it.dateShared }
    }

    private fun getUIModelWithResourceUriFromCache(resourceUri: String) =
        sharedWithMeModels.value?.find { it.resourceUri == resourceUri }

    /** If the new SharedLink with resourceUri is already in cache, it is updated,
     * if it is not in cache, it is added.
     * @param sharedLink the new shared link
     * @param wasScanned flag which should be true if the link was scanned by the user.
     * When the link is updated and this flag is true, the displayed models are reordered.
     * */
    private fun addOrUpdateSharedLink(
        sharedLink: SharedLink,
        wasScanned: Boolean
    ) = if (getUIModelWithResourceUriFromCache(sharedLink.resourceUri) != null) {
        updateSharedLink(sharedLink, wasScanned)
    } else {
        addSharedLinkInCache(sharedLink)
    }

    /** Returns all models under the selected directory whose type is image. */
    private fun getImagesInFolder(folderPath: String, folderResUri: String) =
        repository.getSharedWithMeModelsForFolder(folderPath, folderResUri)
            .flatMapIterable { files ->
                files
            }.filter { file ->
                FileInfoUtils.getFileTypeFromName(file.name) == FileInfo.FILETYPE.IMAGE
            }.toList().toFlowable()
}
