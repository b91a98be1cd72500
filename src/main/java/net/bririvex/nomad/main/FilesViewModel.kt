/*
 * Holds the shared state of a file-browsing screen over a generic item type T. It keeps a stack of
 * folder resource URIs being navigated, the current selection, and saved list scroll states keyed
 * by folder path. Subclasses supply the storage-specific answers through abstract members, such as
 * root checks, names, local paths and resource URIs. The concrete methods here call these when
 * cleaning up selections or starting photogrammetry jobs. folderResourceUris must hold at least
 * one entry before currentFolderResourceUri, or anything built on it, is read. When the model is
 * cleared, onCleared stops the upload service, drops the saved states and disposes any pending
 * delete.
 */
package net.bririvex.nomad.main

import android.app.Application
import android.os.Parcelable
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import io.reactivex.Flowable
import io.reactivex.disposables.Disposable
import java.util.LinkedList
import net.bririvex.architecture.events.Event
import net.bririvex.genericutils.extractOwnerFromResourceUri
import net.bririvex.genericutils.extractPathFromResourceUri
import net.bririvex.genericutils.extractStorageTypeFromResourceUri
import net.bririvex.genericutils.getLastPathComponent
import net.bririvex.nomad.data.PreferencesConstants
import net.bririvex.nomad.data.api.retrofit.models.jobs.Job
import net.bririvex.nomad.data.download.PendingSyncItem
import net.bririvex.nomad.data.jobs.JobsManager
import net.bririvex.nomad.filelist.presenter.FileListUploadController
import net.bririvex.nomad.session.Session
import net.bririvex.utils.ActivityUtils
import net.bririvex.utils.NomadLogger
import net.bririvex.utils.Paths
import net.bririvex.utils.Paths.equalsIgnorePathSeparators

abstract class FilesViewModel<T>(application: Application) : AndroidViewModel(application) {

    /**
     * Both are created lazily on first access, so the stopService call in onCleared will create
     * the upload controller if nothing used it earlier.
     */
    val jobsManager by lazy { JobsManager() }
    val uploadController by lazy { FileListUploadController(getApplication<Application>().applicationContext) }

    var pendingSyncItems: MutableList<PendingSyncItem> = mutableListOf()
    val filesUiAction = MutableLiveData<Event<FilesUiAction>>()

    var isNavigationDropdownOpened = false
    var searchedString: String = ""
    var isSubmittingJobs = false

    var filesLocked: Boolean = false

    val selectedItems = mutableListOf<T>()
    var isInSelectionMode: Boolean = false

    /**
     * Navigation stack whose last entry is the folder on screen. goToParentFolder pops it, and
     * clearCachedFolderResourceUris trims it back to a clicked ancestor.
     */
    protected val folderResourceUris: LinkedList<String> = LinkedList()
    open var currentFolder: String = ""
    /**
     * Assigned by subclasses when a delete starts; because it is lateinit, unsubscribeDelete and
     * isDeleteControllerUnsubscribed check isInitialized before touching it.
     */
    protected lateinit var deleteDisposable: Disposable

    /**
     * Saved list states keyed by the currentFolder value at the time of saving, so returning to a
     * folder can look its state up again.
     */
    private var recyclerViewStatesMap: MutableMap<String, Parcelable> = mutableMapOf()

    /**
     * Has no backing field: every read and write goes straight to the stored list-mode preference,
     * where LIST is stored as true and any other mode as false.
     */
    var viewMode: ViewMode
    set(value){
        PreferencesConstants.setIsInListMode(value == ViewMode.LIST)
    }

    get() {
        return if (PreferencesConstants.getIsInListMode()) ViewMode.LIST else ViewMode.GRID
    }

    override fun onCleared() {
        super.onCleared()
        uploadController.stopService()
        clearDirectoryStates()
        unsubscribeDelete()
    }

    open fun getIsRefreshing(): Boolean {
        return false
    }

    abstract fun setIsRefreshing(isRefreshing: Boolean)

    open fun startExportPdfJob() {
        isSubmittingJobs = true
    }

    open fun startDistillJob() {
        isSubmittingJobs = true
    }

    /**
     * Drops the saved states below the current folder before popping the stack; removeLast throws
     * NoSuchElementException if the stack is already empty.
     */
    open fun goToParentFolder() {
        clearSubDirectoryStates(currentFolder)
        folderResourceUris.removeLast()
    }

    abstract fun refreshCurrentFolder()

    /**
     * Reads the top of the navigation stack; LinkedList.last throws on an empty stack.
     */
    val currentFolderResourceUri: String
        get() {
        return folderResourceUris.last
    }

    /**
     * Passes (local path, name) pairs for the selection to the upload controller, then keeps
     * selected only the items whose local path is the first element of a returned pair. For
     * example, selecting A, B and C when only A and C come back leaves [A, C].
     */
    protected fun cleanupSelectedItemsFromUnuploadedFiles() {
        val pickerFiles = selectedItems.map { getLocalPathForModel(it) to getNameForModel(it) }
        val uploadedFiles =
            uploadController.handleUnuploadedOnDelete(pickerFiles)
                .map { it.first }
        val selectedAndUploadedFilesList =
            selectedItems.filter { uploadedFiles.contains(getLocalPathForModel(it)) }

        // Cleared and refilled in place, because selectedItems is a val list that other code
        // reads.
        selectedItems.clear()
        selectedItems.addAll(selectedAndUploadedFilesList)
    }


    abstract fun onDeleteConfirmation()

    fun unsubscribeDelete() {
        if (::deleteDisposable.isInitialized) {
            ActivityUtils.dispose(deleteDisposable)
        }
    }

    /**
     * Counts as unsubscribed when no delete was ever started.
     */
    fun isDeleteControllerUnsubscribed(): Boolean {
        return if (!::deleteDisposable.isInitialized) true else deleteDisposable.isDisposed
    }

    fun selectSingleItem(model: T) {
        selectedItems.clear()
        selectedItems.add(model)
    }

    fun deselectAll() {
        isInSelectionMode = false
        selectedItems.clear()
    }

    abstract val deleteController: FilesDeleteController

    fun addCurrentDirectoryState(state: Parcelable) {
        recyclerViewStatesMap[currentFolder] = state
    }

    fun getCurrentDirectoryState(): Parcelable? {
        return recyclerViewStatesMap[currentFolder]
    }

    /**
     * When isChangingStorage is true, every saved state is wiped. Otherwise, with parentDir
     * "/a/b", the key "/a/b/c" is dropped while "/a/bc" and "/a" survive, because the prefix test
     * uses the trimmed parent followed by "/".
     */
    fun clearSubDirectoryStates(parentDir: String, isChangingStorage: Boolean = false) {
        if (isChangingStorage) {
            recyclerViewStatesMap.clear()
        } else {
            // Drops the saved states of folders below parentDir, keeping parentDir itself
            recyclerViewStatesMap = if (isRoot(parentDir)) {
                // At the root, every other folder lies below it, so only the entry matching the
                // root path is kept.
                recyclerViewStatesMap.filter { it.key.equalsIgnorePathSeparators(parentDir) }.toMutableMap()
            } else {
                // A key counts as below parentDir when it starts with parentDir followed by a
                // path separator.
                recyclerViewStatesMap.filter { !it.key.startsWith(parentDir.trimEnd('/') + "/") || it.key.equalsIgnorePathSeparators(parentDir) }.toMutableMap()
            }
        }

    }

    private fun clearDirectoryStates() {
        recyclerViewStatesMap.clear()
    }

    abstract fun isRoot(directoryPath: String): Boolean

    abstract fun getImagesFromSelectedItems(): Flowable<List<String>>

    abstract fun isSelectedSingleDirectory(): Boolean

    abstract fun getResourceUriForModel(selectedFile: T): String

    abstract fun composeResourceUriForNewFolder(folderName: String, currentFolder: String): String

    abstract fun getNameForModel(model: T): String

    abstract fun getLocalPathForModel(model: T): String

    abstract fun folderExists(parentFolder: String, folderName: CharSequence): Boolean

    abstract fun isInRoot(): Boolean

    abstract fun isJobInCurrentFolder(jobForID: Job): Boolean

    fun startPhotogrammetryJob(
        outputFolder: String,
        paths: List<String>
    ) {
        // Storage type and owner come from the current folder's URI, while modelOwner comes from
        // the first selected item, so selectedItems must be non-empty or first() throws.
        val currentFolderResourceUri = this.currentFolderResourceUri
        val storageType = extractStorageTypeFromResourceUri(currentFolderResourceUri)
        // Only the last path component of outputFolder is used. It is joined onto the current
        // folder's path, so the job writes into a subfolder of the folder on screen.
        val outputPathName = getLastPathComponent(outputFolder)

        val outputFolderPathForSelectedFilesPhotogrammetry =
            getOutputFolderPathForSelectedFilesPhotogrammetry(outputPathName)
        val owner = extractOwnerFromResourceUri(currentFolderResourceUri)
        val modelOwner = extractOwnerFromResourceUri(this.getResourceUriForModel(selectedItems.first()))
        NomadLogger.logDebug("FileListFragment", "Start photogrammetry: $storageType outputFolder: $outputFolderPathForSelectedFilesPhotogrammetry")
        jobsManager.startPhotogrammetryJob(paths, storageType, outputFolderPathForSelectedFilesPhotogrammetry, false, modelOwner, owner)
    }

    /**
     * Strips the storage-type prefix and the slash after it from clickedFolderPath, then finds the
     * first stacked URI whose path matches the rest. first throws if no URI matches. Every entry
     * after the match is removed, so the clicked folder becomes the new top of the stack.
     */
    fun clearCachedFolderResourceUris(clickedFolderPath: String) {
        val pathToRemove = clickedFolderPath.substringAfter(Paths.getStorageTypeFromUserPrefix(clickedFolderPath) + "/")
        val foundUri = folderResourceUris.first { extractPathFromResourceUri(it).equalsIgnorePathSeparators(pathToRemove) }
        val uriToIndex = folderResourceUris.indexOf(foundUri)
        val urisToRemove = folderResourceUris.filterIndexed { index, _ -> index > uriToIndex }
        folderResourceUris.removeAll(urisToRemove)
    }

    /**
     * True only when the current folder is on "s3" storage and its owner equals the session user's
     * login.
     */
    fun currentFolderHasNotifications(): Boolean {
        val currentFolderResourceUri = this.currentFolderResourceUri
        val owner = extractOwnerFromResourceUri(currentFolderResourceUri)
        return extractStorageTypeFromResourceUri(currentFolderResourceUri) == "s3" && owner == Session.requireUser().login
    }

    private fun getOutputFolderPathForSelectedFilesPhotogrammetry(outputFolderName: String): String {
        val currentFolderPath = extractPathFromResourceUri(currentFolderResourceUri)
        return Paths.concatPath(listOf(currentFolderPath, outputFolderName))
    }

}
