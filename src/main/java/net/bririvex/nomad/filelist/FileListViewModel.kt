/*
 * Drives a file browser over three storage types (S3, Dropbox and Google Drive) by keeping a stack
 * of folder resource URIs plus a separate display path, `currentFolderForUI`. Each navigation
 * method first rewrites that stack, and the path shown to the user, and then asks
 * `FileListRefreshController` to reload the folder. The refresh flags and the in-flight state live
 * in that controller; this class only forwards to it. Deletes run through `deleteController`
 * flowables, post one toast event per file to `filesUiAction`, and then refresh the current
 * folder. PDF export and distill jobs are started through `jobsManager` for the selected items.
 */
package net.bririvex.nomad.filelist

import android.app.Application
import androidx.lifecycle.MutableLiveData
import io.reactivex.Flowable
import io.reactivex.disposables.Disposable
import javax.inject.Inject
import net.bririvex.ResourceUriComposer
import net.bririvex.architecture.events.Event
import net.bririvex.genericutils.extractOwnerFromResourceUri
import net.bririvex.genericutils.extractPathFromResourceUri
import net.bririvex.genericutils.extractStorageTypeFromResourceUri
import net.bririvex.genericutils.removeLastPathComponent
import net.bririvex.nomad.data.FileInfo
import net.bririvex.nomad.data.FileManager
import net.bririvex.nomad.data.Repository
import net.bririvex.nomad.data.api.retrofit.models.FileAsset
import net.bririvex.nomad.data.api.retrofit.models.FolderAsset
import net.bririvex.nomad.data.api.retrofit.models.MountPoint
import net.bririvex.nomad.data.api.retrofit.models.jobs.Job
import net.bririvex.nomad.data.component.injectDependencies
import net.bririvex.nomad.data.jobs.JobsManager
import net.bririvex.nomad.filelist.presenter.FileListRefreshController
import net.bririvex.nomad.main.FilesUiAction
import net.bririvex.nomad.main.FilesViewModel
import net.bririvex.nomad.notifications.utils.FileEventHandler
import net.bririvex.nomad.session.Session
import net.bririvex.utils.FileInfoUtils
import net.bririvex.utils.MetricsTracker
import net.bririvex.utils.NomadLogger
import net.bririvex.utils.Paths
import net.bririvex.utils.Paths.equalsIgnorePathSeparators
import net.bririvex.utils.ToastCreator
import net.bririvex.utils.FileInfoExtensions.toFileAsset
import net.bririvex.utils.extensions.toFileAsset

/**
 * Specialises `FilesViewModel` for `FileInfo` models, so name, local path and resource URI are
 * read straight from the model.
 */
class FileListViewModel(application: Application) : FilesViewModel<FileInfo>(application) {

    /**
     * Filled by `injectDependencies` in `init`; it is read only on the delete path, and reading it
     * before injection throws because it is `lateinit`.
     */
    @Inject
    lateinit var repository: Repository

    override val deleteController: FileDeleteController = FileDeleteController()

    val fileListUiAction: MutableLiveData<Event<FileListUiAction>> = MutableLiveData()

    /**
     * Display path, kept apart from `currentFolder`; it starts at the S3 root prefix and is
     * reassigned by every navigation path before the reload.
     */
    var currentFolderForUI: String = Paths.rootS3Prefix()

    private val refreshController: FileListRefreshController

    /**
     * Recomputed on every read from `currentFolderResourceUri`; the setter discards its value, so
     * assignments made through the base class change nothing.
     */
    override var currentFolder: String
        get() = Paths.extractUserPrefixFromResourceUri(currentFolderResourceUri)
        set(currentFolder) {
            //do nothing
        }

    init {
        // The controller is built before anything else, because the later steps and the overridden
        // refresh methods go through it.
        refreshController = FileListRefreshController(application.applicationContext, this)
        // Seeds the stack with the S3 root URI, so a fresh instance starts in S3 with one cached
        // entry.
        addS3ResourceUriToCache()
        injectDependencies(application.applicationContext, this)
        // Cleared after injection, so the first load is not treated as a full refresh unless a
        // caller sets it again.
        refreshController.needsFullRefresh = false
    }

    override fun setIsRefreshing(isRefreshing: Boolean) {
        refreshController.isRefreshing = isRefreshing
    }

    override fun getIsRefreshing(): Boolean {
        return refreshController.isRefreshing
    }

    override fun onCleared() {
        super.onCleared()
        refreshController.unsubscribeRefresh()
    }

    fun setShouldRefresh(shouldRefresh: Boolean) {
        refreshController.shouldRefresh = shouldRefresh
    }

    fun setNeedsFullRefresh(needsFullRefresh: Boolean) {
        refreshController.needsFullRefresh = needsFullRefresh
    }

    fun refreshIfNeeded() {
        refreshController.refreshIfNeeded()
    }

    fun initLoadFileList(reInitialize: Boolean) {
        refreshController.initLoadFileList(reInitialize)
    }

    fun persistRefreshState() {
        refreshController.persistRefreshState()
    }

    fun cleanUpSubscriptions() {
        // A refresh still running when subscriptions are torn down is recorded in `shouldRefresh`,
        // so the controller keeps a mark that one is owed; the delete subscription is then
        // disposed.
        if (refreshController.isRefreshing) {
            refreshController.shouldRefresh = true
        }
        unsubscribeDelete()
    }

    fun refreshCurrentFolder(silentRefresh: Boolean, isChangingDirectory: Boolean) {
        refreshController.refreshCurrentFolder(silentRefresh, isChangingDirectory)
    }

    fun cancelFileListRefresh() {
        refreshController.cancelFileListRefresh()
    }

    /**
     * Inside `with`, `resumeDelete()` resolves to the controller's method, which returns the
     * resumed flowable, and not to this function. Nothing happens unless a delete is pending, and
     * the folder is refreshed on both error and completion.
     */
    fun resumeDelete() = with(deleteController) {
        if (isPendingDelete()) {
            deleteDisposable = subscribeToDeleteFlowable(resumeDelete()) {
                refreshCurrentFolder()
            }
        }
    }

    override fun folderExists(parentFolder: String, folderName: CharSequence): Boolean {
        return FileManager.getInstance().folderNameExists(parentFolder, folderName.toString())
    }

    override fun composeResourceUriForNewFolder(folderName: String, currentFolder: String): String {
        val currentFolderOwner = getCurrentFolderOwner()
        return ResourceUriComposer.composeResourceUriForNewFolder(folderName, currentFolder, currentFolderOwner)
    }

    override fun getImagesFromSelectedItems(): Flowable<List<String>> {
        // A single selected folder yields the images inside it; any other selection is converted
        // to assets as is; both cases are then mapped to a list of paths.
        return (if (isSelectedSingleDirectory())
            FileInfoUtils.getImagesInFolder(selectedItems[0].resourceUri)
        else
            Flowable.just(selectedItems.map { it.toFileAsset() }))
            .map { files: List<FileAsset> -> FileInfoUtils.getFileInfoPaths(files) }
    }

    override fun isSelectedSingleDirectory(): Boolean {
        return selectedItems.size == 1 && selectedItems[0].isDirectory
    }

    override fun refreshCurrentFolder() {
        refreshController.refreshCurrentFolder(false, false)
    }

    override fun onDeleteConfirmation() {
        // Unuploaded files are dropped from the selection before the delete flowable is built from
        // it.
        cleanupSelectedItemsFromUnuploadedFiles()

        // Each file reported by the delete flowable is passed through the external-storage
        // handling before it reaches the subscriber.
        val disposable = deleteController.deleteFilesFlowable(selectedItems)
            .map { fileInfo -> callAdditionalDeleteProceduresForExternalStorage(fileInfo, repository) }
            .subscribe({
                filesUiAction.value = Event(FilesUiAction.ShowSubmittedForDeleteToast(it))
                val fileUserPrefix = Paths.extractFolderPrefixFromResourceUri(it.resourceUri)
                // A per-file refresh happens only when the current folder has no notifications and
                // the deleted file's folder prefix matches `currentFolder`, ignoring separators.
                // On error the folder is always refreshed.
                if (!currentFolderHasNotifications() && currentFolder.equalsIgnorePathSeparators(fileUserPrefix ))
                    refreshCurrentFolder()
            }) { error ->
                NomadLogger.logError("deleteFiles", "Exception " + error.message, null)
                refreshCurrentFolder()
            }

        // Stored so that `unsubscribeDelete` can dispose of it.
        deleteDisposable = disposable
    }

    override fun getNameForModel(model: FileInfo): String {
        return model.name
    }

    override fun getLocalPathForModel(model: FileInfo): String {
        return model.localFilePath
    }

    override fun startExportPdfJob() {
        super.startExportPdfJob()
        jobsManager.startJobs(JobsManager.JobType.EXPORT_PDF, FileInfoUtils.toFileAssets(selectedItems))
    }

    override fun startDistillJob() {
        super.startDistillJob()
        jobsManager.startJobs(JobsManager.JobType.DISTILL, FileInfoUtils.toFileAssets(selectedItems))
    }

    override fun isJobInCurrentFolder(jobEventData: Job): Boolean {
        // This throws if the job's file version has no path. The file name is stripped, so a path
        // of "a/b/f.vwx" becomes "<login>/<provider>/a/b/", which matches the current folder
        // "<login>/<provider>/a/b" with its trailing separator ignored.
        val pathWithoutFileName = removeLastPathComponent(jobEventData.fileVersion.path!!)
        val fileInfoPath = String.format("%s/%s/%s", Session.requireUser().login, jobEventData.fileVersion.provider, pathWithoutFileName)

        return fileInfoPath.equalsIgnorePathSeparators(currentFolder)
    }

    override fun getResourceUriForModel(model: FileInfo): String {
        return model.resourceUri
    }

    /**
     * True only when exactly one URI is cached and its path is empty, as after the S3 root is
     * seeded in `init`.
     */
    override fun isInRoot(): Boolean
        = folderResourceUris.size == 1 && extractPathFromResourceUri(folderResourceUris.last()).isEmpty()

    override fun isRoot(directoryPath: String): Boolean {
        // Matches any of the three storage roots, ignoring path separators.
        return directoryPath.equalsIgnorePathSeparators(Paths.rootS3Prefix())
                || directoryPath.equalsIgnorePathSeparators(Paths.rootDropBoxPrefix())
                || directoryPath.equalsIgnorePathSeparators(Paths.rootGoogleDrivePrefix())
    }

    fun navigateToRootFolder() {
        // This is an exact string comparison; when it differs, the stack is emptied and
        // `navigateToDirectory` pushes the root URI as its only entry.
        if (currentFolder == Paths.rootS3Prefix()) return

        val s3Resource = ResourceUriComposer.composeResourceUri("", "s3", true)
        folderResourceUris.clear()
        currentFolderForUI = Paths.rootS3Prefix()
        navigateToDirectory(s3Resource)
    }

    fun navigateToDropboxFolder() {
        // Same steps as the S3 root, with the `dropbox` storage type and prefix.
        if (currentFolder == Paths.rootDropBoxPrefix()) return

        val s3Resource = ResourceUriComposer.composeResourceUri("", "dropbox", true)
        folderResourceUris.clear()
        currentFolderForUI = Paths.rootDropBoxPrefix()
        navigateToDirectory(s3Resource)
    }

    fun navigateToGoogleDriveFolder() {
        // Same steps as the S3 root, with the `google_drive` storage type and prefix.
        if (currentFolder == Paths.rootGoogleDrivePrefix()) return

        val s3Resource = ResourceUriComposer.composeResourceUri("", "google_drive", true)
        folderResourceUris.clear()
        currentFolderForUI = Paths.rootGoogleDrivePrefix()
        navigateToDirectory(s3Resource)
    }

    fun navigateBackToDirectoryFromBreadcrumb(storagePrefix: String, index: Int) {
        val (navigatedFolderPrefix, navigatedFolderPrefixForUi) = getPathsOfClickedFolderInBreadcrumb(index, storagePrefix)

        // If the clicked crumb is already the current folder, nothing changes; otherwise the stack
        // is cut back and the remaining current URI is reloaded with `isNavigatingBack`, so it is
        // not pushed twice.
        if (currentFolder != navigatedFolderPrefix) {
            currentFolderForUI = navigatedFolderPrefixForUi

            //remove all the directories after the one we navigate to, including it.
            clearCachedFolderResourceUris(navigatedFolderPrefix)
            clearSubDirectoryStates(navigatedFolderPrefix)
            navigateToDirectory(currentFolderResourceUri, true)
        }
    }

    /**
     * Index -1 means the storage root and returns `navigatedFolderPrefix` for both the load path
     * and the display path. Any other index must be at least 1, because it reads
     * `folderResourceUris[index - 1]`; for example, index 1 reads the first cached URI. Folders
     * owned by the logged-in user use that URI's user prefix for both paths. Folders owned by
     * someone else take the load path and the display path from the `Paths` breadcrumb helpers.
     */
    private fun getPathsOfClickedFolderInBreadcrumb(clickedFolderIndex: Int, navigatedFolderPrefix: String): Pair<String, String> {
        val breadcrumb = if(clickedFolderIndex == -1) {
            ResourceUriComposer.composeResourceUri("", Paths.getStorageTypeFromUserPrefix(navigatedFolderPrefix), true)
        }
        else {
            folderResourceUris[clickedFolderIndex -1]
        }

        return if(clickedFolderIndex == -1) {
            navigatedFolderPrefix to navigatedFolderPrefix
        }
        else if (extractOwnerFromResourceUri(breadcrumb) == Session.requireUser().login) {
            val userPrefix = Paths.extractUserPrefixFromResourceUri(breadcrumb)
            userPrefix to userPrefix
        }
        else {
            Paths.getPathToLoadFromBreadcrumbNavigation(clickedFolderIndex, currentFolderForUI, currentFolder) to
                    Paths.getSubPath(currentFolderForUI, clickedFolderIndex)
        }
    }

    fun navigateToDirectory(model: FileInfo) {
        // The display path is derived from the model before the model's URI is pushed and loaded.
        currentFolderForUI = Paths.getCorrectPathForUiForFolder(model)

        val resourceUri = model.resourceUri
        navigateToDirectory(resourceUri)
    }

    //used when opening folder from a file in status fragment. The targeted folder might be a mounted folder and we need to process its ownerInfo
    fun onFileOpenedFromStatusFragment(fileToOpen: FileAsset) {
        val folderToNavigate = fileToOpen.resourceUri
        val fileOwner = extractOwnerFromResourceUri(folderToNavigate)
        val filePath = extractPathFromResourceUri(folderToNavigate)

        val resourceUriToNavigate = filePath.let { it ->
            val cleanedPath = if (it.equalsIgnorePathSeparators(fileToOpen.name)) "" else removeLastPathComponent(it)
            ResourceUriComposer.composeResourceUri(cleanedPath, fileToOpen.storageType, true, fileOwner)
        }

        // Only acts when the target differs from the current URI. The whole stack is rebuilt from
        // the target's parents, skipping mount components, and the folder is reloaded directly, so
        // no URI is pushed and no metrics call is made.
        if(currentFolderResourceUri != resourceUriToNavigate) {
            currentFolderForUI = Paths.getCorrectPathForUiForAsset(fileToOpen, false)
            val owner = fileToOpen.ownerInfo
            val mountPoint = owner?.mountPoint
            val skipCount = getHiddenPathComponents(mountPoint)
            refreshFolderResourceUriCache(resourceUriToNavigate, skipCount, mountPoint?.mountPath)
            refreshCurrentFolder(false, true)
        }
    }

    fun openDirectoryRedirectAction(asset: FolderAsset) {
        val folderToNavigate = asset.resourceUri
        if (currentFolderResourceUri == folderToNavigate) return

        // The stack is rebuilt from the parent of the target, and `navigateToDirectory` then
        // pushes the target itself as the last entry.
        currentFolderForUI = Paths.getCorrectPathForUiForAsset(asset.toFileAsset(), true)
        val refreshResourceUriCache = removeLastPathComponent(folderToNavigate)
        val mountPoint = asset.ownerInfo?.mountPoint
        val skipCount = getHiddenPathComponents(mountPoint)
        refreshFolderResourceUriCache(refreshResourceUriCache, skipCount, mountPoint?.mountPath)
        navigateToDirectory(folderToNavigate)
    }

    /**
     * Returns the number of leading path components to hide for a mounted folder: the mount path's
     * component count minus one. A three-component mount path gives 2, and no mount point gives 0.
     */
    private fun getHiddenPathComponents(mountPoint: MountPoint?): Int {
        return if(mountPoint != null) {
            val mountPath = mountPoint.path
            Paths.getPathComponentsCount(mountPath) - 1
        } else 0
    }

    private fun addS3ResourceUriToCache() {
        val rootResourceUri = ResourceUriComposer.composeResourceUri("", "s3", true)
        folderResourceUris.add(rootResourceUri)
    }

    /**
     * Pushes the URI unless navigating back, reloads with `isChangingDirectory` set, and then
     * reports the new prefix and storage type to metrics.
     */
    private fun navigateToDirectory(resourceUri: String, isNavigatingBack: Boolean = false) {
        if(!isNavigatingBack)
            folderResourceUris.add(resourceUri)
        val userPrefix = Paths.extractUserPrefixFromResourceUri(resourceUri)
        val storageType = extractStorageTypeFromResourceUri(resourceUri)

        refreshController.refreshCurrentFolder(false, true)

        MetricsTracker.handleMetricsOnDirectoryChanged(userPrefix, storageType)
    }

    private fun refreshFolderResourceUriCache(currentDirectoryResourceUri: String, hiddenFoldersCount: Int, mountPath: String?) {
        folderResourceUris.clear()
        val allParentResourceUris = ResourceUriComposer.getAllParentResourceUris(currentDirectoryResourceUri, hiddenFoldersCount, mountPath)
        folderResourceUris.addAll(allParentResourceUris)

        val currentLogin = Session.requireUser().login
        // `false` sorts before `true`, so the current user's URIs come first, each group ordered
        // from shortest to longest. For example, an own "…/a" and "…/a/b" precede another owner's
        // URIs.
        folderResourceUris.sortWith(compareBy(
                //folders of the current user first, then shorter resource uris first
                { extractOwnerFromResourceUri(it) != currentLogin },
                { it.length } ))
    }

    override fun goToParentFolder() {
        // After the base class steps back, an emptied stack is reseeded with the S3 root, so later
        // reads of the stack still find an entry.
        super.goToParentFolder()
        if (folderResourceUris.isEmpty())
            addS3ResourceUriToCache()

        currentFolderForUI = getDirectoryToNavigateOnBackPressed(currentFolderForUI)
    }

    fun getDirectoryToNavigateOnBackPressed(currentFolder: String): String {
        // Drops the last component; if what remains is the bare user root prefix, it is replaced
        // by the S3 root prefix.
        val previousFolder = removeLastPathComponent(currentFolder)
        return if (previousFolder == Paths.rootUserPrefix()) Paths.rootS3Prefix() else previousFolder
    }

    private fun getCurrentFolderOwner(): String {
        return extractOwnerFromResourceUri(currentFolderResourceUri)
    }

    /**
     * Only `google_drive` and `dropbox` count as external; `s3` and every other value do not.
     */
    private fun isStorageExternal(storageType: String) = storageType == "google_drive" || storageType == "dropbox"

    private fun callAdditionalDeleteProceduresForExternalStorage(fileInfo: FileInfo, repository: Repository): FileInfo {
        // External files are handed to `FileEventHandler` with the repository, and the `FileInfo`
        // it returns replaces the input; other files pass through unchanged.
        return if (isStorageExternal(fileInfo.storageType)) FileEventHandler.attemptToHandleFakeFileDeleteEvent(fileInfo, repository) else fileInfo
    }

    private fun subscribeToDeleteFlowable(deleteFlowable: Flowable<FileInfo>, onFinishedAction: () -> Unit): Disposable {
        // Each emitted file posts a submitted-for-delete toast event.
        return deleteFlowable
                .subscribe({ fileInfo -> filesUiAction.value = Event(FilesUiAction.ShowSubmittedForDeleteToast(fileInfo)) },

                        { error ->
                            NomadLogger.logError("deleteFiles", "Exception " + error.message, null)
                            // An error is logged and still runs the finishing action, so callers
                            // refresh on both terminal events.
                            onFinishedAction.invoke()
                        },

                        {
                            // On completion the finishing action runs before the toasts are
                            // cleared.
                            onFinishedAction.invoke()
                            ToastCreator.clear()

                        }

                )
    }

}
