package net.bririvex.nomad.filelist.presenter

import android.content.Context

import javax.inject.Inject

import net.bririvex.architecture.events.Event
import net.bririvex.genericutils.connectivity.NetworkState
import net.bririvex.nomad.R
import net.bririvex.nomad.data.FileManager
import net.bririvex.nomad.data.Repository
import net.bririvex.nomad.data.api.Errors
import net.bririvex.nomad.data.component.injectDependencies
import net.bririvex.nomad.filelist.FileListUiAction
import net.bririvex.nomad.filelist.FileListViewModel
import net.bririvex.utils.ActivityUtils
import net.bririvex.utils.NomadConstants
import net.bririvex.utils.NomadLogger
import net.bririvex.utils.Paths

import rx.Subscription

/**
 * controller that takes care of refreshing data in the [FileListViewModel]
 */
class FileListRefreshController(context: Context, private val viewModel: FileListViewModel) {

    @Inject lateinit var repository: Repository

    // region vars
    // region subscriptions
    private var refreshListSubscription: Subscription? = null
    // endregion

    // region state
    var isRefreshing = false
    var shouldRefresh = false
    /**
     * Read-once flag: a getter call that returns true also resets it to false, while a false read
     * leaves it alone. Read it only where the full-refresh decision is actually made.
     */
    var needsFullRefresh = false
        get() = if (field) {
            // reset value when function is called
            field = false
            true

            // otherwise just return false, but don't change the value
        } else false
    // endregion

    // region helpers
    private val resources = context.resources
    // endregion
    // endregion

    companion object {
        private const val LOG_TAG = "RefCon"
    }

    /**
     * Property initializers, such as resources, run before this block, so repository is only
     * usable after injection here. Calling a refresh earlier would throw
     * UninitializedPropertyAccessException.
     */
    init {
        injectDependencies(context, this)
    }

    fun unsubscribeRefresh() {
        ActivityUtils.unsubscribe(refreshListSubscription)
        refreshListSubscription = null
    }

    /**
     * saves the refresh state to the internal field
     *
     * Saves the current refresh state to the 'needsFullRefresh' field. this is used when the app
     * is returning to the file browser fragment so that we can continue the proper refresh
     * operation if the app was previously refreshing.
     */
    fun persistRefreshState() {
        // check in on refresh operation and note its status if still refreshing upon pause
        refreshListSubscription?.let { subscription ->
            if (!subscription.isUnsubscribed) {
                // Goes through the setter, so the flag stays raised until the next getter read
                // consumes it.
                needsFullRefresh = true
            }
        }
    }

    /**
     * starts up a partial refresh of the current folder
     */
    fun refreshCurrentFolder(silentRefresh: Boolean, isChangingDirectory: Boolean) {
        // TODO is this if statement needed here?
        if (isRefreshing && !isChangingDirectory) {
            // already refreshing
            return
        }

        // cancel pending refresh if it's running
        cancelFileListRefresh()

        // let the file browser know we are in the process of refreshing files
        isRefreshing = true

        // A silent refresh still sets isRefreshing and still emits the completion or failure
        // action; it only skips the "refreshing" UI action.
        if (!silentRefresh) {
            // let the UI know we are now refreshing
            viewModel.fileListUiAction.value = Event(FileListUiAction.ShowCurrentFolderRefreshingAction)
        }

        // Any previous subscription was released by cancelFileListRefresh only if isRefreshing was
        // set. Otherwise the old reference is simply overwritten here.
        refreshListSubscription = repository.refreshFileListForFolder(viewModel.currentFolderResourceUri)
                .subscribe(
                    { state -> this.onRefreshCompleted(state) },
                    { this.onPartialRefreshFailed(it) })
    }

    /**
     * if the file list refresh is ongoing, it will be canceled
     */
    fun cancelFileListRefresh() {
        // if already refreshing, then stop
        if (isRefreshing) {
            // Nothing is unsubscribed when isRefreshing is false, even if refreshListSubscription
            // is still set.
            unsubscribeAndMarkNotRefreshing()
        }
    }

    fun refreshIfNeeded() {
        if (shouldRefresh) {
            // if we need to refresh, then do so
            refreshCurrentFolder(false, false)
            // Cleared even when refreshCurrentFolder returned early because a refresh was already
            // running.
            shouldRefresh = false
        }
    }

    /**
     * initializes file list to show files from an API call as the result
     */
    fun initLoadFileList(reInitialize: Boolean) {
        if (reInitialize) {
            if (shouldRefresh) {
                // check if a full refresh was requested, if it was and we are online then we need to
                // do a full data folder build instead of a partial one
                if (NetworkState.isOnline() && needsFullRefresh) {
                    viewModel.fileListUiAction.value = Event(FileListUiAction.ShowLoadFilesInProgress)
                    loadFilesAndStorages()
                } else {
                    // otherwise, this is a regular refresh operation
                    refreshCurrentFolder(false, false)
                }
                // note: the "shouldRefresh" variable is reset to false after either refresh operation
                shouldRefresh = false
            } else {
                // if no refresh is needed, just update the screen where necessary
                viewModel.fileListUiAction.value = Event(FileListUiAction.UpdateScreenForDirectoryChange)
            }
        } else {
            // set the current folder to the root S3 prefix for file list access
            viewModel.currentFolderForUI = Paths.rootS3Prefix()

            // if we are online we do a full load, otherwise a partial refresh
            if (NetworkState.isOnline()) {
                // if we know we are now online, let the UI know we are going to be doing a full
                // refresh of the file list
                viewModel.fileListUiAction.value = Event(FileListUiAction.ShowLoadFilesInProgress)

                // this is a full load/build folder data operation
                loadFilesAndStorages()
            } else {
                // Offline fallback: this is a partial refresh of the root prefix just set as the
                // current folder.
                refreshCurrentFolder(false, false)
            }
        }
    }

    /**
     * loads files and storages
     *
     * also known as building folder data
     */
    private fun loadFilesAndStorages() {
        // This only drops the subscription. Unlike cancelFileListRefresh, it leaves isRefreshing
        // and the file lock untouched.
        unsubscribeRefresh()

        // pretend we are refreshing so that we don't get 2 requests at once, this would slow things down
        // TODO might be better to consolidate file list vals
        isRefreshing = true

        refreshListSubscription = repository.loadFileList(viewModel.currentFolderResourceUri)
                .subscribe(
                    { refreshState -> this.onRefreshCompleted(refreshState) },
                    { this.onFileListRefreshFailed(it) })
    }

    private fun unsubscribeAndMarkNotRefreshing() {
        // State is reset before unsubscribing, so the flags are already cleared whichever callback
        // or cancel path got here.
        isRefreshing = false
        viewModel.filesLocked = false

        unsubscribeRefresh()
    }

    private fun onRefreshCompleted(state: FileManager.REFRESH_STATE) {
        unsubscribeAndMarkNotRefreshing()
        viewModel.fileListUiAction.value = Event(FileListUiAction.OnRefreshCompletedAction(state))
    }

    private fun onPartialRefreshFailed(t: Throwable) {
        when (t) {
            is Errors.InvalidUriException -> NomadLogger.logWarning(LOG_TAG, "failed, invalid url")
            is Errors.CannotConnectException, is Errors.TimeoutException -> {
                NomadLogger.logWarning(LOG_TAG, "failed, unexpected CannotConnect/Timeout Exception")
                t.printStackTrace()
            }
            is Errors.HttpClientErrorException -> {
                // Only a 401 whose message equals the dropbox_access_lost string shows the revoked
                // dialog. Other client errors go straight to the generic failure action without
                // logging.
                if (t.code == NomadConstants.UNAUTHORIZED && t.message == resources.getString(R.string.dropbox_access_lost)) {
                    NomadLogger.logError(LOG_TAG, "Dropbox access lost", null)
                    viewModel.fileListUiAction.value = Event(FileListUiAction.ShowStorageAccessRevokedDialog)
                }
            }
            else -> {
                NomadLogger.logWarning(LOG_TAG, "failed, unexpected error")
                t.printStackTrace()
            }
        }

        unsubscribeAndMarkNotRefreshing()
        viewModel.fileListUiAction.value = Event(FileListUiAction.OnRefreshFailedAction)
    }

    /**
     * invoked when the file list load started in `loadFilesAndStorages()` has an error
     *
     * @param t exception obtained
     */
    private fun onFileListRefreshFailed(t: Throwable) {
        when (t) {
            is Errors.CannotConnectException, is Errors.TimeoutException -> {
                // The cast relies on both connection exception types being Errors.APIException
                // subclasses; any other type would throw ClassCastException here.
                val apiException = t as Errors.APIException
                NomadLogger.logError(LOG_TAG, "connection exploded in API: ${apiException.apiName}" + t.message, null)
            }
            else -> t.printStackTrace()
        }
        unsubscribeAndMarkNotRefreshing()
        // A full-load failure emits its own action, distinct from the partial
        // OnRefreshFailedAction.
        viewModel.fileListUiAction.value = Event(FileListUiAction.OnFullRefreshFailedAction)
    }
}
