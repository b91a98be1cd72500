/*
 * Shows one folder of the user's files in a RecyclerView and routes list actions (open, download,
 * share, navigate, storage changes) to a view model, a presenter and an injected repository. The
 * lifecycle sets the order: onActivityCreated injects the repository and builds the adapter, then
 * setup builds the presenter and starts the first load. onResume re-observes the view model's UI
 * actions, and each action is turned into a screen update. onPause and onStop unsubscribe, save
 * the thumbnail cache into the shared state object, and release the adapter when the activity is
 * finishing. Opening a file downloads it when it is not on disk yet and otherwise opens it through
 * an intent or, for VGX files on AR-capable devices, a viewer chooser.
 */
package net.bririvex.nomad.filelist;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.google.ar.core.ArCoreApk;

import io.reactivex.Maybe;
import io.reactivex.Observable;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.inject.Inject;

import net.bririvex.genericutils.connectivity.NetworkState;
import net.bririvex.nomad.R;
import net.bririvex.nomad.VgxViewerChoosingActivity;
import net.bririvex.nomad.app.BririvexApp;
import net.bririvex.nomad.data.FileInfo;
import net.bririvex.nomad.data.FileManager;
import net.bririvex.nomad.data.Repository;
import net.bririvex.nomad.data.VwxFileInfo;
import net.bririvex.nomad.data.api.Errors;
import net.bririvex.nomad.data.api.retrofit.models.FileAsset;
import net.bririvex.nomad.data.api.retrofit.models.FolderAsset;
import net.bririvex.nomad.data.component.DataComponentInjectionKt;
import net.bririvex.nomad.data.jobs.JobsManager;
import net.bririvex.nomad.data.metrics.MetricsEventHandler;
import net.bririvex.nomad.database.LocalFilesDataSource;
import net.bririvex.nomad.filelist.breadcrumbs.FileListPathParser;
import net.bririvex.nomad.filelist.presenter.FileListDownloadController;
import net.bririvex.nomad.filelist.presenter.NotificationsController;
import net.bririvex.nomad.main.FilesFragment;
import net.bririvex.nomad.main.StorageMode;
import net.bririvex.nomad.notifications.NotificationStream;
import net.bririvex.nomad.session.Session;
import net.bririvex.nomad.share.FileAssetWrapper;
import net.bririvex.nomad.share.ShareFragment;
import net.bririvex.nomad.share.ShareWrapperActivity;
import net.bririvex.nomad.thumbnails.ThumbnailManager;
import net.bririvex.nomad.thumbnails.ThumbnailUtils;
import net.bririvex.nomad.thumbnails.ThumbnailViewAnimator;
import net.bririvex.utils.BitmapUtils;
import net.bririvex.utils.ContentStorageType;
import net.bririvex.utils.FileInfoExtensions;
import net.bririvex.utils.FileInfoUtils;
import net.bririvex.utils.FileUtils;
import net.bririvex.utils.MiscUtils;
import net.bririvex.utils.NomadConstants;
import net.bririvex.utils.NomadLogger;
import net.bririvex.utils.Paths;
import net.bririvex.utils.ShareJsonComposer;
import net.bririvex.utils.ToastCreator;
import net.bririvex.utils.extensions.FileAssetExtensions;
import net.bririvex.utils.extensions.NavItemExtensionsKt;
import net.bririvex.vwdialogmanager.AlertDialogFragment;
import net.bririvex.vwdialogmanager.DialogUtils;
import net.bririvex.widget.dialog.DialogInterfaces;
import net.bririvex.widgets.PathParser;
import net.bririvex.widgets.navigationdropdown.NavigationItem;

import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;

public class FileListFragment
        extends FilesFragment<FileInfo>
        implements
        DialogInterface.OnDismissListener,
        DialogInterfaces.IFileListDialogs,
        ThumbnailManager.ThumbnailAnimationDelegate,
        ShareFragment.OnWebViewInteractionListener,
        FileListContracts.FileListContract.View,
        FileListBottomActionBar.FileListBottomActionBarListener {

    /**
     * Tag passed to the lifecycle log lines in this class.
     */
    public static final String LOG_TAG = "FileListFragment";
    /**
     * File handed in by setFileToOpen and held until the next completed refresh, which passes it
     * to downloadPendingItemFromAsset; that method sets it back to null.
     */
    private FileAsset fFileToDownload;

    /**
     * Built once in setupPresenter and kept across later setup calls, which only resubscribe this
     * view to it; onRefreshCompleted also resubscribes after an online refresh.
     */
    private NotificationsController notificationsController;
    // Used for checking whether the device is online or offline
    private NetworkState networkState;
    /**
     * Result string returned by the share activity through onActivityResult; it starts empty, so
     * the check in onResume fails until a result has arrived.
     */
    private String shareActivityResult = "";
    /**
     * Filled by injectDependencies in onActivityCreated and null before that, so no callback that
     * uses it may run earlier.
     */
    @Inject
    Repository repository;
    /**
     * Injected in the same call as the repository.
     */
    @Inject
    LocalFilesDataSource fLocalFilesDataSource;

    /**
     * Delegates to the presenter, so it needs setup to have run, because fPresenter is only
     * assigned there.
     */
    @Override
    public void cancelDownloads() {
        fPresenter.cancelDownloads();
    }

    /**
     * Constant names double as fragment tags: dismissDownloadsDialogIfPresent looks up the
     * progress dialog by DOWNLOAD_PROGRESS.name().
     */
    public enum DIALOG {
        DOWNLOAD_PROGRESS
    }

    /**
     * Created in onActivityCreated and set to null in onStop when the activity is finishing; later
     * calls such as notifyAdapterForNewFolder assume it is present.
     */
    private FileListAdapter fFileListAdapter;
    private RecyclerView fFileList;

    /**
     * Replaced by a new presenter on every setup call, so each call after the first (for example
     * from onUserAndSessionCookiesRequestSuccess) swaps the presenter the rest of the class talks
     * to.
     */
    private FileListContracts.FileListContract.Presenter fPresenter;

    @SuppressWarnings("MethodDoesntCallSuperMethod")
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_file_list, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        networkState = NetworkState.INSTANCE;
        // Must come before the adapter is built, because the adapter constructor takes the
        // injected repository.
        DataComponentInjectionKt.injectDependencies(this);

        View v = getView();
        if (v != null)
            fFileList = v.findViewById(R.id.fileListRecyclerView);
        // Drops any view holders pooled for an earlier adapter so none of them is rebound by the
        // new one.
        fFileList.getRecycledViewPool().clear();

        // The adapter starts on the view model's current folder; notifyAdapterForNewFolder points
        // it at a new folder later.
        fFileListAdapter = new FileListAdapter(
                repository,
                getCurrentFolder(),
                this);

        Context context = requireContext();
        setupRecyclerView(context);
        ((SimpleItemAnimator)fFileList.getItemAnimator()).setSupportsChangeAnimations(false);

        // Runs last because setup restores the thumbnail cache into the adapter and the scroll
        // state into the layout manager, which both exist only at this point.
        setup(state().isFirstRun());
    }

    @SuppressWarnings("WeakerAccess")
    public void openDirectory(FolderAsset currentDirectory) {
        // Only tells the view model; the screen changes later, when the view model posts a UI
        // action that observeData handles.
        getViewModel().openDirectoryRedirectAction(currentDirectory);
    }

    public void setFileToOpen(FileAsset fileToOpen) {
        // Kept so onRefreshCompleted can download or open the file once the folder refresh
        // finishes.
        fFileToDownload = fileToOpen;
        getViewModel().onFileOpenedFromStatusFragment(fileToOpen);
        notifyAdapterForNewFolder();
    }

    private void setup(boolean isFirstRun) {
        // Returns early when the fragment is not attached, because resources and requireActivity
        // would fail.
        if (!isAdded())
            // Fragment is not attached to the Activity, don't try to set it up,
            // as it is not possible to fetch the resources from the context
            return;

        NomadLogger.INSTANCE.logInfo(LOG_TAG, "in setup, initOpen: " + isFirstRun + " FLF: " + this);

        // Set up the FileList presenter
        setupPresenter();

        // The storage-dirty flag is cleared because a full load follows just below; onResume reads
        // the same flag to decide whether to reload.
        BririvexApp app = (BririvexApp) requireActivity().getApplication();
        app.setStoragesDirty(false);

        // Refresh Display Mode
        refreshDisplayMode();
        // Initial load storages
        getViewModel().initLoadFileList(!isFirstRun);

        // Hands back the cache that onStop stored in the shared state, so thumbnails seen before
        // the stop are not rebuilt.
        fFileListAdapter.restoreThumbnailCache(state().getThumbnailsCache());

        getViewModel().resumeDelete();

        // Restore the RecyclerView state
        Parcelable recyclerViewRestoredState = getViewModel().getCurrentDirectoryState();
        // The saved scroll position is restored only after the first run, and only if a layout
        // manager is set, because there is no earlier position before that.
        if (!isFirstRun && fFileList.getLayoutManager() != null)
            fFileList.getLayoutManager().onRestoreInstanceState(recyclerViewRestoredState);

        // Disable AWS SDK logging
        Logger.getLogger("com.amazonaws").setLevel(Level.OFF);
    }

    @Override
    public void onResume() {
        super.onResume();

        NomadLogger.INSTANCE.logInfo(LOG_TAG, "onResume " + this);

        // Set here and cleared in onPause, so thumbnail animations only reach a resumed fragment.
        ThumbnailManager.getInstance().setAnimationDelegate(this);
        BririvexApp app = (BririvexApp) requireActivity().getApplication();
        RecoverableFileListState state = state();

        Context context = requireContext();
        setupRecyclerView(context);

        // Check if storages were changed
        if (app.getStoragesDirty()) {
            app.setStoragesDirty(false);
            getViewModel().initLoadFileList(false);
            changeDataSetAnimated();
        } else {
            getViewModel().refreshIfNeeded();
        }

        // Listen for connectivity changes
        networkState.addConsumer(this);
        // Items queued for sync in the shared state are handed to the presenter again on every
        // resume until the list is empty.
        if (state.getPendingSyncItems().size() > 0) {
            NomadLogger.INSTANCE.logDebug("onResume", "resuming pending sync : " + state.getPendingSyncItems().size());
            fPresenter.resumePendingSync();
        }

        // The stored result is cleared only when the result was OK and selection mode is still on;
        // in every other case it stays as it was.
        if (shareActivityResult.equals(ShareWrapperActivity.getOkResultValue())) {
            if (getViewModel().isInSelectionMode()) {
                shareActivityResult = "";
            }
        }
        observeData();
    }

    private void observeData() {
        // Removes this fragment's earlier observer first, because onResume runs many times and
        // each extra observer would handle every action again.
        getViewModel().getFileListUiAction().removeObservers(this);
        getViewModel().getFileListUiAction().observe(this, viewModelAction -> {
            // LiveData hands its latest value to a newly added observer, so an action replayed
            // after re-observing arrives with its handled flag set and is skipped.
            if (viewModelAction.getHasBeenHandled()) {
                return;
            }

            FileListUiAction fileListUiAction = viewModelAction.getContentIfNotHandled();
            // Each known action type maps to one screen method; an action of any other type is
            // ignored.
            if (fileListUiAction instanceof FileListUiAction.ShowCurrentFolderRefreshingAction) {
                showCurrentFolderRefreshing();
            } else if (fileListUiAction instanceof FileListUiAction.OnRefreshCompletedAction) {
                FileManager.REFRESH_STATE state =
                        ((FileListUiAction.OnRefreshCompletedAction) fileListUiAction).getState();
                onRefreshCompleted(state);
            } else if (fileListUiAction instanceof FileListUiAction.OnRefreshFailedAction) {
                onRefreshFailed();
            } else if (fileListUiAction instanceof FileListUiAction.OnFullRefreshFailedAction) {
                onFullRefreshFailed();
            } else if (fileListUiAction instanceof FileListUiAction.ShowStorageAccessRevokedDialog) {
                showStorageAccessRevokedDlg();
            } else if (fileListUiAction instanceof FileListUiAction.ShowLoadFilesInProgress) {
                showLoadFilesInProgress();
            } else if (fileListUiAction instanceof FileListUiAction.UpdateScreenForDirectoryChange) {
                updateScreenForDirectoryChange();
            }
        });
    }

    private void setupPresenter() {
        // A new download controller is built on every call and bound to the child fragment
        // manager, which is where its dialogs are added.
        FileListDownloadController downloadController =
                new FileListDownloadController(
                        this,
                        getChildFragmentManager(),
                        requireContext());

        // The first call creates the controller with this view; later calls reuse it and
        // resubscribe this view.
        if (notificationsController == null) {
            notificationsController =
                    new NotificationsController(
                            this,
                            requireContext());
        } else {
            notificationsController.subscribeView(this);
        }

        fPresenter =
                new FileListPresenter(
                        notificationsController,
                        downloadController);
    }

    @Override
    public void onActivityRestarted() {
        // Refreshes the current folder with both flags false, the same call switchToOffline makes.
        getViewModel().refreshCurrentFolder(false, false);
    }

    @Override
    public void onActivityRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
            @NonNull int[] grantResults) {
        super.onActivityRequestPermissionsResult(requestCode, permissions, grantResults);
        // onPause sets this flag to true; setting it back to false here stops the pause caused by
        // the permission prompt from counting as a reason to refresh.
        getViewModel().setShouldRefresh(false);
    }

    @Override
    public void onPause() {
        super.onPause();

        NomadLogger.INSTANCE.logInfo(LOG_TAG, "onPause " + this);

        // Cleared so the thumbnail manager keeps no reference to a paused fragment.
        ThumbnailManager.getInstance().setAnimationDelegate(null);

        //use finishing flag to stop the event handlers and kill the notification stream
        boolean isFinishing = requireActivity().isFinishing();
        // The presenter stays unsubscribed until onUserAndSessionCookiesRequestSuccess subscribes
        // it again.
        fPresenter.unsubscribe();

        // Marks that the list should refresh when the user comes back.
        getViewModel().setShouldRefresh(true);

        //Stop listening for connectivity changes
        networkState.removeConsumer(this);
        if (isFinishing) {
            //Shut down the notification stream if the file list is being terminated.
            NotificationStream.getInstance().stop();

            //Persist the refresh state.
            getViewModel().persistRefreshState();
        } else {
            // A pause rather than a stop keeps the stream ready to resume when the fragment
            // returns.
            NotificationStream.getInstance().pause();
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        NomadLogger.INSTANCE.logInfo(LOG_TAG, "onStart " + this);
    }

    @Override
    public void onStop() {
        super.onStop();

        NomadLogger.INSTANCE.logInfo(LOG_TAG, "onStop " + this);

        // Metrics
        MetricsEventHandler.activityStop(requireActivity());

        // Thumbnail caches and bitmaps in the row image views are released on every stop to free
        // memory while the list is not visible.
        if (fFileListAdapter != null) {
            fFileListAdapter.clearThumbnailCache();
        }
        if (fFileList != null) {
            BitmapUtils.clearListImageViewBitmaps(fFileList);
        }

        boolean isFinishing = requireActivity().isFinishing();

        // When the activity is only stopping (not finishing), the adapter's cache is kept in the
        // shared state so setup can restore it.
        if (!isFinishing) {
            RecoverableFileListState state = state();
            if (state != null) {
                state.setThumbnailsCache(fFileListAdapter.getThumbnailCache());
            }
        }

        // View model subscriptions are dropped when the activity finishes or is recreated for a
        // configuration change, but not on a plain stop.
        if (isFinishing || requireActivity().isChangingConfigurations()) {
            getViewModel().cleanUpSubscriptions();
        }

        // On finish the adapter is destroyed and detached and both fields are set to null, so
        // nothing may use them after this point.
        if (isFinishing) {
            if (fFileListAdapter != null) {
                fFileListAdapter.destroy();
                fFileListAdapter = null;
            }

            fFileList.setAdapter(null);
            fFileList = null;
        }
    }

    @Override
    public void refreshListOnItemChange(String prefix) {
        // The associated URI is a folder that contains files we want to refresh
        if (Paths.equalsIgnorePathSeparators(getCurrentFolder().toLowerCase(), prefix.toLowerCase())) {
            getViewModel().refreshCurrentFolder();
        }
    }

    @Override
    public void refreshThumbnail(FileInfo file) {
        // The display mode is re-evaluated before the row for this file is rebound.
        refreshDisplayMode();
        fFileListAdapter.notifyItemChangedForModel(file);
    }

    @Override
    public void animateThumbnail(ImageView thumbView, Bitmap bitmap) {
        // The activity is passed through a weak reference so a long animation does not keep it in
        // memory.
        ThumbnailViewAnimator.animateView(thumbView, bitmap,
                new WeakReference<Context>(requireActivity()));
    }

    /**
     * Rebinds the row of each given file one by one; updateSharingInfo uses this on its collected
     * results.
     */
    private void notifyListChanged(List<FileInfo> start) {
        for (FileInfo f : start) {
            fFileListAdapter.notifyItemChangedForModel(f);
        }
    }

    @Override
    public void onBackPressed() {
        // Back handling takes the first case that applies: cancel a running download, stop pending
        // delete jobs, leave selection mode, or go up one folder.
        if (fPresenter.isDownloadRunning()) {
            // Cancel download, and do nothing else
            fPresenter.cancelDownloads();
        } else if (!getViewModel().isDeleteControllerUnsubscribed()) {
            // Unsubscribe from the pending delete jobs
            getViewModel().unsubscribeDelete();
            hideProgressSpinner();
        } else if (getViewModel().isInSelectionMode()) {
            // Exit selection mode
            setSelectionToolModeEnabled(!getViewModel().isInSelectionMode());
        } else {
            // Go back to parent folder
            String currentFolder = getCurrentFolder();
            // At the home root there is no parent folder, so the task moves to the background and
            // the activity is not finished.
            if (Paths.equalsIgnorePathSeparators(Paths.rootS3Prefix(), currentFolder)) { // Home
                requireActivity().moveTaskToBack(true);
            } else {
                // The view model is moved to the parent first, then the screen is updated with the
                // target worked out from the folder that was current before.
                goToParentDirectory(currentFolder);
                reInitToolbar(getCurrentStorage(), false, this);
            }
        }
    }

    private void goToParentDirectory(String currentFolderPrefix) {
        getViewModel().goToParentFolder();
        showDirectoryChanged(getViewModel()
                .getDirectoryToNavigateOnBackPressed(currentFolderPrefix));
    }

    @Override
    public void onMenuOpened(int featureId, @Nullable Menu menu) {
        // The event is recorded only when a menu was opened.
        if (menu != null) {
            MetricsEventHandler.trackEvent("USER_ACTION_Android",
                    "file_list_menu",
                    "file_list_menu_button_clicked",
                    0L);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // Only share results are read; the extra is stored in shareActivityResult for onResume.
        // Results for any other request code are ignored.
        if (requestCode == ShareWrapperActivity.getShareActivityCode()) {
            if (data != null) {
                shareActivityResult = data.getStringExtra(ShareWrapperActivity.getActivityResultKey());
            }
        }
    }

    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);
        // Every activity started from this fragment uses the same slide-in-from-right transition.
        requireActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    @Override
    public void startActivityForResult(Intent intent, int code) {
        super.startActivityForResult(intent, code);
        // Same transition as startActivity, also for activities started for a result.
        requireActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    //region File Share

    private void shareSelectedItems(
            String oneFileSharedMetric,
            String manyFilesSharedMetric,
            String dialogType) {
        // Every selected item becomes one JSON object in the array passed to the share screen.
        JSONArray itemsToShareJsonList = new JSONArray();
        List<FileInfo> selectedItems = getViewModel().getSelectedItems();
        for (FileInfo file : selectedItems) {
            itemsToShareJsonList.put(ShareJsonComposer.composeJsonFromFileInfo(file));
        }

        // Metrics
        if (selectedItems.size() == 1) {
            // The metric depends on the count: exactly one item sends the one-file name; any other
            // count, including zero, sends the many-files name.
            MetricsEventHandler.trackUserActionFileList(oneFileSharedMetric);
        } else {
            MetricsEventHandler.trackUserActionFileList(manyFilesSharedMetric);
        }
        startShareActivity(itemsToShareJsonList.toString(), dialogType);
    }

    //endregion

    @Override
    public void refreshCurrentFolder() {
        // Passes whether a swipe refresh is running, so the view model can tell a user pull from
        // other refreshes.
        getViewModel().refreshCurrentFolder(isSwipeRefreshing(), false);
    }

    @Override
    public void showStorageAccessRevokeDialog(Errors.HttpClientErrorException exception) {
        // The dialog appears only when the code equals the unauthorized constant and the message
        // text matches the localized string; any other error is ignored here.
        if (exception.getCode() == NomadConstants.UNAUTHORIZED &&
                exception.getMessage() != null &&
                exception.getMessage().equals(getString(R.string.dropbox_access_lost))) {
            showStorageAccessRevokedDlg();
        }
    }

    //region File Download

    @Override
    public void onFileDownloadClicked(FileInfo itemToDownload) {
        super.onFileDownloadClicked(itemToDownload);

        // Items that can have a 3D model but have none yet go to the generation flow instead of
        // being downloaded; the cast relies on that check being true only for VwxFileInfo items.
        if (FileInfoExtensions.canGenerate3dModel(itemToDownload) && !((VwxFileInfo) itemToDownload).has3dProject()) {
            onGenerate3dClicked(itemToDownload);
        } else {
            // The single item is wrapped in a mutable list so it takes the same presenter path as
            // a multi-selection download.
            fPresenter.downloadFiles(new ArrayList<>(Collections.singletonList(itemToDownload)));
        }
    }

    //endregion File Download

    //region File Share, File Distill and Process Pdf

    @Override
    public void onFileShareClicked(FileInfo itemToShare) {
        // Metrics
        MetricsEventHandler.trackUserActionFileList("share_clicked_from_context_menu");
        // A one-item array lets a single share use the same share screen as a multi-selection.
        JSONArray itemToShareJson = new JSONArray();
        itemToShareJson.put(ShareJsonComposer.composeJsonFromFileInfo(itemToShare));
        startShareActivity(itemToShareJson.toString(), "SHARE_DIALOG");
    }

    private void startShareActivity(String jsonData, String dialogType) {
        // Tablets show the share page as a dialog inside this fragment; phones start a separate
        // activity, whose result comes back through onActivityResult.
        boolean isTablet = getResources().getBoolean(R.bool.is_tablet);
        // The share page address comes from a string resource formatted with the default base URL.
        String fileSharedDialogURL = getString(R.string.web_views_url, MiscUtils.getDefaultBaseUrl());
        if (isTablet) {
            showShareDialog(jsonData, fileSharedDialogURL, dialogType);
        } else {
            showShareActivity(jsonData, fileSharedDialogURL, dialogType);
        }
    }

    private void showShareActivity(String jsonData, String sharedDialogURL, String dialogType) {
        Intent intent = new Intent(requireActivity(), ShareWrapperActivity.class);
        intent.putExtra("json_data_key", jsonData);
        intent.putExtra("url_to_load", sharedDialogURL);
        intent.putExtra("DIALOG_TYPE_KEY", dialogType);
        startActivityForResult(intent, ShareWrapperActivity.getShareActivityCode());
    }

    private void showShareDialog(String jsonData, String sharedWithDialogURL, String dialogType) {
        FragmentManager fm = getChildFragmentManager();
        // Create and show the dialog.
        ShareFragment newFragment = ShareFragment
                .newInstance(jsonData, sharedWithDialogURL, true, dialogType);
        // The tag is the one closeSharedWithDialog uses to find and remove this dialog.
        newFragment.show(fm, ShareFragment.getFRAGMENT_TAG());
        // Orientation stays locked while the dialog is open and is unlocked again in
        // closeSharedWithDialog.
        disableOrientationChanges();
    }

    private void disableOrientationChanges() {
        // Any value other than portrait, including an undefined orientation, locks the screen to
        // landscape.
        final int orientation = getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            // In portrait, the activity must remain in portrait mode
            requireActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            // In landscape, the activity must remain in landscape mode
            requireActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    }

    private void enableOrientationChanges() {
        // UNSPECIFIED lets the system pick the orientation again after the share dialog closes.
        requireActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    @Override
    public void onWebViewCloseClick(List<FileAssetWrapper> sharedFiles) {
        // Closing and confirming the share page are handled the same way.
        handleShareWithClosing(sharedFiles);
    }

    @Override
    public void onWebViewOkClick(List<FileAssetWrapper> sharedFiles) {
        handleShareWithClosing(sharedFiles);
    }

    private void handleShareWithClosing(List<FileAssetWrapper> sharedFiles) {
        boolean isTablet = getResources().getBoolean(R.bool.is_tablet);
        // Sharing info is refreshed only on tablets and only when something was shared; the dialog
        // is closed in every case.
        if (!sharedFiles.isEmpty() && isTablet) {
            updateSharingInfo(sharedFiles);
        }
        closeSharedWithDialog();
        // Rebuilds the bottom action bar after the share page closes.
        getBottomActionBar().setup();
    }

    private void updateSharingInfo(final List<FileAssetWrapper> sharedAssets) {
        // Fetch the latest version of each shared asset, update its sharing info
        // and refresh the matching rows in the list
        Observable
                .fromIterable(sharedAssets)
                .flatMap(shared -> repository
                        .getLatestAssetVersion(
                                shared.getFileAsset().getResourceUri(),
                                shared.isDirectory(),
                                false,
                                false))
                .map(asset -> FileAssetExtensions.toFileInfo(asset, true))
                // A file whose folder is not listed gives null, which is skipped.
                .flatMapMaybe(info -> Maybe.fromCallable(() -> repository.updateSharingInfo(info)))
                .toList()
                .subscribe(this::notifyListChanged,
                        Throwable::printStackTrace);
    }

    /**
     * The soft keyboard is hidden for the window of the web view that was tapped; nothing happens
     * when the input manager is not available.
     */
    @Override
    public void onWebViewClick(IBinder windowToken) {
        // Hide the soft keyboard
        InputMethodManager imm = (InputMethodManager) requireActivity()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null)
            imm.hideSoftInputFromWindow(windowToken, 0);
    }

    private void closeSharedWithDialog() {
        FragmentManager fm = getChildFragmentManager();
        Fragment existingFragment = fm.findFragmentByTag(ShareFragment.getFRAGMENT_TAG());
        // Orientation is unlocked only when a share dialog was actually found and removed.
        if (existingFragment != null) {
            fm.beginTransaction().remove(existingFragment).commit();
            enableOrientationChanges();
        }
    }

    //endregion

    //region File Share Link

    @Override
    public void onFileShareLinkClicked(FileInfo itemToShare) {
        // Metrics
        MetricsEventHandler.trackUserActionFileList("share_link_clicked_from_context_menu");
        JSONArray itemToShareJson = new JSONArray();
        itemToShareJson.put(ShareJsonComposer.composeJsonFromFileInfo(itemToShare));
        startShareActivity(itemToShareJson.toString(), "SHARE_LINK_DIALOG");
    }

    //endregion

    //region File List Updated Call Backs

    @Override
    public void handleUploadServiceUpdate() {
        // Pending uploads are started for the signed-in user's login before the list is redrawn
        // with an animated data-set change.
        String username = Session.INSTANCE.requireUser().getLogin();

        getViewModel().getUploadController().uploadPendingFiles(username);

        changeDataSetAnimated();
    }

    //endregion File List Updated Call Backs

    //region Session cookie callbacks

    @Override
    public void onUserAndSessionCookiesRequestSuccess() {

        // .. refresh file lists
        if (!getViewModel().getIsRefreshing()) {
            getViewModel().setShouldRefresh(true);
            setup(false);
        }

        // .. enable download event receivers
        fPresenter.enableDownloadEventReceivers();

        // Subscribe the presenter
        fPresenter.subscribe();
        super.onUserAndSessionCookiesRequestSuccess();
    }

    @Override
    public void onUserAndSessionCookiesRequestFailed(Throwable exception) {
        // On failure the base class runs first, then download events are switched off and any
        // progress dialog is closed, since no progress will arrive.
        super.onUserAndSessionCookiesRequestFailed(exception);
        fPresenter.disableDownloadEventReceivers();
        dismissDownloadsDialogIfPresent();
    }

    private void dismissDownloadsDialogIfPresent() {
        FragmentManager fm = getChildFragmentManager();
        // The lookup uses the enum name as the tag; a dialog that is found but not added is left
        // alone.
        Fragment downloadProgressDialog = fm.findFragmentByTag(DIALOG.DOWNLOAD_PROGRESS.name());
        if (downloadProgressDialog != null && downloadProgressDialog.isAdded()) {
            // Dismiss the download progress dialog, as there is no progress to show
            AlertDialogFragment dlg = (AlertDialogFragment) downloadProgressDialog;
            // The dialog held by the fragment is dismissed directly.
            dlg.getDialog().dismiss();
        }
    }

    //endregion

    //region Refresh Callback Methods

    private void showLoadFilesInProgress() {
        // Display mode 0 is set only when no swipe refresh is running; the breadcrumb is updated
        // in both cases.
        updateBreadCrumbBar(getViewModel().getCurrentFolderForUI());
        if (!isSwipeRefreshing()) {
            setDisplayMode(0);
        }
    }

    /**
     * Unlike showLoadFilesInProgress, this sets display mode 0 even during a swipe refresh.
     */
    public void showCurrentFolderRefreshing() {
        updateBreadCrumbBar(getViewModel().getCurrentFolderForUI());
        setDisplayMode(0);
    }

    public void onRefreshCompleted(FileManager.REFRESH_STATE state) {
        NomadLogger.INSTANCE.logInfo("RefCon", "VIEW in onRefreshCompleted()");

        // Uploads and the notification subscription happen only after an online refresh; any other
        // state only updates the screen.
        if (state == FileManager.REFRESH_STATE.DONE_ONLINE) {
            // We only upload changed files if online
            String username = Session.INSTANCE.requireUser().getLogin();
            getViewModel().getUploadController().uploadPendingFiles(username);
            notificationsController.subscribeView(this);
        }

        // The screen is updated before the pending file is handled, so the list shows the
        // refreshed folder first.
        updateScreenForDirectoryChange();
        onSwipeRefreshFinished();
        if (fFileToDownload != null) {
            downloadPendingItemFromAsset(fFileToDownload);
        }
    }

    /**
     * A failed refresh still stops the swipe indicator and redraws search results, display mode
     * and the FAB from the data already held.
     */
    public void onRefreshFailed() {
        onSwipeRefreshFinished();
        performSearch();
        refreshDisplayMode();
        setupFabComponent();
    }

    /**
     * After a full refresh failure only display mode 5 is set; search and the FAB are not redrawn.
     */
    public void onFullRefreshFailed() {
        onSwipeRefreshFinished();
        setDisplayMode(5);
    }

    //endregion Refresh Callback Methods

    //region Pending File Download

    private void downloadPendingItemFromAsset(FileAsset fileAsset) {
        // Download events must be received before a download can start below.
        fPresenter.enableDownloadEventReceivers();
        FileInfo fileInfo = FileAssetExtensions.toFileInfo(fileAsset, true);
        // Bririvex files are fetched again at their latest version before the decision is made,
        // because their size decides whether a 3D project exists.
        if (FileInfoUtils.getFileTypeFromName(fileInfo.getStoragePrefix())
                == FileInfo.FILETYPE.BRIRIVEX) {
            repository
                    .getLatestAssetVersion(
                            fileInfo.getResourceUri(),
                            fileInfo.isDirectory(),
                            false,
                            true)
                    .map(assets -> FileAssetExtensions.toFileInfo(assets, true))
                    .subscribe(this::downloadOrOpenPendingFileInfo, Throwable::printStackTrace);
        } else {
            downloadOrOpenPendingFileInfo(fileInfo);
        }
        // The field is cleared as soon as the work is started, before the async fetch finishes, so
        // a second refresh does not start the same file twice.
        fFileToDownload = null;
    }

    /**
     * A Bririvex-type file with a full size of 0 is treated as having no 3D project, and the
     * dialog is shown instead. A file that already exists on disk is opened only when the database
     * knows its local path. Otherwise nothing happens.
     */
    private void downloadOrOpenPendingFileInfo(FileInfo fileInfoFromWebService) {
        boolean shouldNotOpenBririvexFile =
                FileInfoUtils.getFileTypeFromName(fileInfoFromWebService.getStoragePrefix())
                        == FileInfo.FILETYPE.BRIRIVEX &&
                        fileInfoFromWebService.getFullSize() == 0;

        if (shouldNotOpenBririvexFile) {
            showNo3DProjectDialogForAsset(fileInfoFromWebService);
        } else if (isDownloadNeeded(fileInfoFromWebService.getLocalFilePath())) {
            // Not downloaded yet, so need to download it now.
            fPresenter.downloadFile(fileInfoFromWebService, 0);
        } else {
            // A file already on disk is opened from the database row, which holds the stored
            // details for its local path.
            FileInfo fileKnownInDb =
                    repository.getFileInfoByLocalPath(fileInfoFromWebService.getLocalFilePath());
            if (fileKnownInDb != null)
                openFile(fileKnownInDb);
        }
    }

    private void showNo3DProjectDialogForAsset(FileInfo fileAsset3dProjectType) {
        String localFilePath = fileAsset3dProjectType.getLocalFilePath();
        // When the asset has no local path yet, one is built under the internal folder from the
        // file name and the container path without the storage type.
        if (localFilePath == null) {
            String containerPathWithoutStorageType =
                    FileInfoUtils.buildLocalPath(fileAsset3dProjectType, false);
            localFilePath = Paths.composeInternalPathForBririvexFiles(
                    fileAsset3dProjectType.getName(),
                    containerPathWithoutStorageType);
        }
        // The path shown by this dialog is what positive3dFileNotGeneratedButton later reads from
        // the dialog arguments.
        getDialogDisplayer().show3DFileNotGeneratedDialog(localFilePath);
    }

    //endregion Pending File Download

    //region Google Drive/Dropbox File Actions Callbacks

    public void showStorageAccessRevokedDlg() {
        // Both prefixes are compared case-insensitively; a folder that starts with neither one
        // shows no dialog.
        String currentFolder = getCurrentFolder();
        if (currentFolder.toLowerCase().startsWith(Paths.rootGoogleDrivePrefix().toLowerCase())) {
            getDialogDisplayer().showGoogleDriveAccessRevokedDlg();
        } else if (currentFolder.toLowerCase().startsWith(Paths.rootDropBoxPrefix().toLowerCase())) {
            getDialogDisplayer().showDropboxAccessRevokedDlg();
        }
    }

    private void onDropboxAccessRevoked() {
        // The repository is told first, then both local copies of that storage (user files and
        // internal offline files) are deleted, and the list scrolls back to the top.
        repository.onDropboxAccessRevoked();

        // delete the dropbox files locally also
        File localLocation = new File(Paths.userFilesDirectory(),
                getString(R.string.dropbox_storage_type));
        FileUtils.deleteDirectory(localLocation, repository);

        File offlineFileLocation =
                new File(Paths.internalUserDirectory(), getString(R.string.dropbox_storage_type));
        FileUtils.deleteDirectory(offlineFileLocation, repository);
        fFileList.smoothScrollToPosition(0);
    }

    private void onGoogleDriveAccessRevoked() {
        // Same order as the Dropbox case, using the Google Drive storage folder name.
        repository.onGoogleDriveAccessRevoked();

        // delete the google drive files locally also
        File localLocation =
                new File(Paths.userFilesDirectory(),
                        getString(R.string.google_drive_storage_type));
        FileUtils.deleteDirectory(localLocation, repository);

        File offlineFileLocation = new File(
                Paths.internalUserDirectory(),
                getString(R.string.google_drive_storage_type));
        FileUtils.deleteDirectory(offlineFileLocation, repository);
        fFileList.smoothScrollToPosition(0);
    }

    //endregion Google Drive/Dropbox File Actions Callbacks

    //region Storage dialog callbacks

    @Override
    public void positiveDropboxRevokedButton(DialogInterface dialog, Bundle args) {
        // Confirming the revoked-access dialog runs the local cleanup for Dropbox.
        onDropboxAccessRevoked();
    }

    @Override
    public void positiveGoogleDriveRevokedButton(DialogInterface dialog, Bundle args) {
        // Confirming the revoked-access dialog runs the local cleanup for Google Drive.
        onGoogleDriveAccessRevoked();
    }

    //endregion

    //region File dialog callbacks

    @Override
    public void openDownloadedFile(FileInfo downloadedFileInfo) {
        openFile(downloadedFileInfo);
    }

    @Override
    public void positiveDropboxToPreferencesButton(DialogInterface dialog, Bundle args) {
        // This button only closes the dialog.
        dialog.dismiss();
    }

    //endregion

    //region File Open

    @Override
    public void onViewFile(int itemIndex, FileInfo chosenFile) {
        // A file of this type with a full size of zero shows the not-generated dialog instead of
        // opening; files are unlocked because this path returns before openFile, which would
        // otherwise unlock them.
        if (FileInfoUtils.getFileTypeFromName(chosenFile.getName()) == FileInfo.FILETYPE.BRIRIVEX
                && chosenFile.getFullSize() == 0L) {
            getDialogDisplayer().show3DFileNotGeneratedDialog(chosenFile.getLocalFilePath());
            getViewModel().setFilesLocked(false);
            return;
        }
        // The download or open choice rests only on whether the local path exists on disk.
        if (isDownloadNeeded(chosenFile.getLocalFilePath())) {
            fPresenter.downloadFile(chosenFile, itemIndex);
        } else {
            openFile(chosenFile);
        }
    }

    private boolean isDownloadNeeded(String localFilePath) {
        return !Paths.doesFileExistOnDisk(localFilePath);
    }

    private void openFile(FileInfo fileInfo) {
        FileInfo.FILETYPE fileType = FileInfoUtils.getFileTypeFromName(fileInfo.getName());
        // Files are unlocked before the open starts, so the list accepts taps again.
        getViewModel().setFilesLocked(false);
        reportMetrics(fileInfo.getStorageType());
        // availability.isSupported is true only for the supported states, so while the check is
        // still running the file goes to the general viewer.
        ArCoreApk.Availability availability = ArCoreApk.getInstance().checkAvailability(requireContext());
        String localFilePath = fileInfo.getLocalFilePath();
        // VGX files can be viewed in AR when the device supports it
        if (fileType == FileInfo.FILETYPE.VW_VGX && availability.isSupported()) {
            showVgxChoosingFragment(fileInfo.getName(), localFilePath);
        } else {
            // Every other file type, and VGX on devices without AR support, is opened through an
            // intent built from the file's data.
            startActivityWithIntentData(FileActionIntentComposer.composeIntentDataForFileInfo(fileInfo, localFilePath,
                    true));
        }
    }

    private void showVgxChoosingFragment(String name, String localFilePath) {
        Intent intent = new Intent(requireContext(), VgxViewerChoosingActivity.class);
        intent.putExtra("fileName", name);
        intent.putExtra("filePath", localFilePath);
        startActivity(intent);
    }

    private void startActivityWithIntentData(FileViewIntentData intentData) {
        // The intent arrives asynchronously; if no installed app can handle it, an error dialog is
        // shown instead of failing.
        FileActionIntentComposer.getIntentForData(intentData, requireActivity()).subscribe(intent -> {
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                DialogUtils.showMessageDialog(getChildFragmentManager(), true,
                        getString(R.string.dialog_error),
                        getString(R.string.filelist_no_apps), null);
            }
        });
    }

    private void reportMetrics(String fileStorageType) {
        // Each storage type records its own metric; a type that matches none of these three
        // records nothing.
        if (ContentStorageType.DROPBOX.equalsName(fileStorageType)) {
            MetricsEventHandler.trackUserActionFileList("document_opened_from_dropbox");
        }
        if (ContentStorageType.GOOGLE_DRIVE.equalsName(fileStorageType)) {
            MetricsEventHandler.trackUserActionFileList("document_opened_from_google_drive");
        }
        if (ContentStorageType.S3.equalsName(fileStorageType)) {
            MetricsEventHandler.trackUserActionFileList("document_opened_from_s3");
        }
    }

    //endregion File Open

    //region Directory Navigation

    private void updateScreenForDirectoryChange() {
        // The adapter is pointed at the new folder before the breadcrumb, display mode and scroll
        // position are updated.
        notifyAdapterForNewFolder();
        updateBreadCrumbBar(getViewModel().getCurrentFolderForUI());
        refreshDisplayMode();
        // Restore the saved scroll position of the folder, or start at the top
        Parcelable currentDirectoryState = getViewModel().getCurrentDirectoryState();
        // A saved position for this folder is restored; without one, or without a layout manager,
        // the list starts at the top.
        if (currentDirectoryState != null && fFileList.getLayoutManager() != null) {
            fFileList.getLayoutManager().onRestoreInstanceState(currentDirectoryState);
        } else {
            fFileList.scrollToPosition(0);
        }
        setupFabComponent();
        performSearch();
    }

    @Override
    public void showDirectoryChanged(String newFolderPath) {
        // After the screen switches, the new folder is refreshed with the second flag true, unlike
        // onActivityRestarted and switchToOffline, which pass false.
        super.showDirectoryChanged(newFolderPath);
        notifyAdapterForNewFolder();
        updateBreadCrumbBar(getViewModel().getCurrentFolderForUI());
        getViewModel().refreshCurrentFolder(false, true);
    }

    //endregion Directory Navigation

    //region Connectivity

    @Override
    public void switchToOffline() {
        // Going offline stops the notification stream and download events, shows a toast, leaves
        // selection mode if it is on, and refreshes the folder.
        super.switchToOffline();
        NotificationStream.getInstance().stop();
        fPresenter.disableDownloadEventReceivers();
        ToastCreator.INSTANCE.showToast(getResources(),
                R.string.filelist_offline_mode_snackbar_text);
        if (getViewModel().isInSelectionMode()) {
            setSelectionToolModeEnabled(!getViewModel().isInSelectionMode());
        }
        getViewModel().refreshCurrentFolder(false, false);
    }

    @Override
    public void switchToOnline() {
        super.switchToOnline();
        // Going online only marks that a full refresh is needed; the refresh itself is not started
        // here.
        getViewModel().setNeedsFullRefresh(true);
    }

    //endregion Connectivity

    //region Bririvex file dialog callbacks

    @Override
    public void positive3dFileNotGeneratedButton(DialogInterface dialog, Bundle args) {
        // A missing path or a path the repository does not know ends the handler without starting
        // anything.
        String localFilePath = args.getString("localFilePath");
        if (localFilePath == null)
            return;

        FileInfo fileInfo = repository.getFileInfoByLocalPath(localFilePath);
        if (fileInfo == null)
            return;

        // One DISTILL job is started for the single asset built from the stored file.
        getViewModel()
                .getJobsManager()
                .startJobs(
                        JobsManager.JobType.DISTILL,
                        Collections.singletonList(
                                FileInfoExtensions.toFileAsset(fileInfo, true)));
    }

    @Override
    public void negativeVssNotEnabledButton(DialogInterface dialog, Bundle args) {
        // Declining removes the item from the selection when the dialog arguments call for it.
        deselectIfNeeded(args);
    }

    @Override
    public void negativeProcessPdfButton(DialogInterface dialog, Bundle args) {
        deselectIfNeeded(args);
    }

    //endregion

    //region Abstract Getters

    public String getCurrentFolder() {
        return getViewModel().getCurrentFolder();
    }

    private void notifyAdapterForNewFolder() {
        // The adapter gets the new folder, drops its cache and rebinds every row.
        fFileListAdapter.setCurrentFolder(getCurrentFolder());
        fFileListAdapter.clearCache();
        fFileListAdapter.notifyDataSetChanged();
    }

    public RecoverableFileListState state() {
        // Returns one shared state object, so data stored in it outlives this fragment instance.
        return FileListState.INSTANCE;
    }

    @Override
    public FileListAdapter getAdapter() {
        return fFileListAdapter;
    }

    @Override
    public int getCurrentFolderSize() {
        // Deleted files are counted too, so the size can be larger than the number of rows shown.
        String currentFolder = getCurrentFolder();
        boolean includeDeleted = true;
        List<FileInfo> allFiles = repository.getAllFiles(currentFolder, includeDeleted);
        return allFiles.size();
    }

    @NonNull
    @Override
    public NavigationItem getCurrentStorage() {
        String currentFolder = getCurrentFolder();
        // Only the three known storage types map to a toolbar item; any other prefix throws
        // IllegalStateException.
        String storageType = Paths.getStorageTypeFromUserPrefix(currentFolder);
        switch (storageType) {
            case "s3":
                return new FileListToolbar.Root();
            case "dropbox":
                return new FileListToolbar.Dropbox();
            case "google_drive":
                return new FileListToolbar.GoogleDrive();
            default:
                throw new IllegalStateException("Unexpected storageType : " + storageType);
        }
    }

    @Override
    public void changeStorageMode(StorageMode storageMode) {
        // Nothing happens when the requested mode is already current; otherwise the running
        // refresh is cancelled before moving to the new root.
        StorageMode currentStorage = NavItemExtensionsKt.toStorageMode(getCurrentStorage());
        if (currentStorage == storageMode) return;

        getViewModel().cancelFileListRefresh();
        // A mode with no case below skips navigation but still reaches the base class.
        switch (storageMode) {
            case HOME:
                getViewModel().navigateToRootFolder();
                break;
            case DROPBOX:
                getViewModel().navigateToDropboxFolder();
                break;
            case GOOGLE_DRIVE:
                getViewModel().navigateToGoogleDriveFolder();
                break;
        }
        super.changeStorageMode(storageMode);
    }

    @Override
    public void showRootFolder() {
        super.showRootFolder();
        getViewModel().navigateToRootFolder();
    }

    @Override
    public void showDropboxFolder() {
        super.showDropboxFolder();
        getViewModel().navigateToDropboxFolder();
    }

    @Override
    public void showGoogleDriveFolder() {
        super.showGoogleDriveFolder();
        getViewModel().navigateToGoogleDriveFolder();
    }

    @Override
    public FileListViewModel getViewModel() {
        // ViewModelProviders.of(this) returns the same instance for this fragment on every call
        // and keeps it across configuration changes.
        return ViewModelProviders.of(this).get(FileListViewModel.class);
    }

    @Override
    public void navigateToFolder(FileInfo folder) {
        super.navigateToFolder(folder);
        getViewModel().navigateToDirectory(folder);
    }

    @Override
    public boolean isNameValidForModel(FileInfo model) {
        return model.isNameValid();
    }

    @Override
    public boolean isNameDuplicateForModel(FileInfo model) {
        // A model without flags counts as not a duplicate.
        return model.getFlags() != null && model.getFlags().isNameDuplicate();
    }

    @Override
    public boolean isFileTypeSupportedForModel(FileInfo model) {
        // A model without flags counts as a supported file type.
        return model.getFlags() == null || model.getFlags().isFileTypeSupported();
    }

    @Override
    public boolean isModelDirectory(FileInfo model) {
        return model.isDirectory();
    }

    @Override
    public void downloadSelected() {
        // The whole current selection is passed to the presenter as one download request.
        fPresenter.downloadFiles(getViewModel().getSelectedItems());
    }

    @Override
    public void shareSelected() {
        shareSelectedItems("share_button_clicked_one_file",
                "share_button_clicked_multiple_files",
                "SHARE_DIALOG");
    }

    @Override
    public void shareLinkForSelected() {
        shareSelectedItems("share_link_button_clicked_one_file",
                "share_link_button_clicked_multiple_files",
                "SHARE_LINK_DIALOG");
    }

    //endregion

    //region AbstractMethods for button click handlers

    @Override
    public boolean canShareItems(List<? extends FileInfo> selectedItems) {
        // Each can... check below hands the selection to the matching FileInfoExtensions rule and
        // returns its answer unchanged.
        return FileInfoExtensions.canShareItems(selectedItems);
    }

    @Override
    public boolean canShareLinkForItems(List<? extends FileInfo> selectedItems) {
        return FileInfoExtensions.canShareLinkForItems(selectedItems);
    }

    @Override
    public boolean canDeleteItems(List<? extends FileInfo> selectedItems) {
        return FileInfoExtensions.canDeleteItems(selectedItems);
    }

    @Override
    public boolean canDownloadItems(List<? extends FileInfo> selectedItems) {
        return FileInfoExtensions.canDownloadItems(selectedItems);
    }

    @Override
    public boolean canProcessPdfForItems(List<? extends FileInfo> selectedItems) {
        return FileInfoExtensions.canProcessPdfForItems(selectedItems);
    }

    @Override
    public boolean canGenerate3dForItems(List<? extends FileInfo> selectedItems) {
        return FileInfoExtensions.canGenerate3dForItems(selectedItems);
    }

    @Override
    public boolean canStartPhotogrammetryForItems(List<? extends FileInfo> selectedItems) {
        return FileInfoExtensions.canStartPhotogrammetryForItems(selectedItems);
    }

    //endregion

    @NotNull
    @Override
    public PathParser getBreadcrumbBarPathParser() {
        // A new parser is returned on every call.
        return new FileListPathParser();
    }

    @Override
    public void onSwipeToRefresh() {
        // A swipe refresh passes true as the first flag, while button and background refreshes
        // pass false.
        getViewModel().refreshCurrentFolder(true, false);
    }

    @Override
    public String getStorageTypeForModel(FileInfo model) {
        return model.getStorageType();
    }

    @Override
    public String getNameForModel(FileInfo model) {
        return model.getName();
    }

    @Override
    public void onClick(String prefix, int linkIndex) {
        // The home metric is recorded only for the root prefix together with link index -1;
        // navigation happens in every case.
        if (Paths.equalsIgnorePathSeparators(prefix, Paths.rootS3Prefix())
                && linkIndex == -1) {
            MetricsEventHandler.trackUserActionFileList("home_button_clicked");
        }
        getViewModel().navigateBackToDirectoryFromBreadcrumb(prefix, linkIndex);
    }

    @Override
    public boolean canCreateFolder() {
        String currentFolderPrefix = getViewModel().getCurrentFolder();
        String storageType = Paths.getStorageTypeFromUserPrefix(currentFolderPrefix);
        // A folder can be created only when the network is available and the current folder is in
        // s3 storage.
        return MiscUtils.isNetworkAvailable() && storageType.equals("s3");
    }

    @Override
    public void onNewIntent(Intent intent) {

    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {

    }

    @Override
    public void onFileUploaded(FileAsset fileAsset) {
        // The uploaded asset is matched to a local row by its local path; an unknown path ends
        // here.
        String feedbackUpdateLocalPath = FileAssetExtensions.getLocalFilePath(fileAsset, false);
        FileInfo fileInfo = repository.getFileInfoByLocalPath(feedbackUpdateLocalPath);
        if (fileInfo == null) return;

        String thumbnailKey = ThumbnailUtils.getExternalThumbnailUrl(
                fileInfo.getName(),
                fileInfo.getThumbnail3d(),
                fileInfo.getFileThumbnailURL());
        // The cached thumbnail is removed using the key built from the file's name and thumbnail
        // URLs, so rebinding the row loads a fresh one.
        ThumbnailManager
                .getInstance()
                .removeThumbnailFromCache(thumbnailKey, fileInfo.getName());
        fFileListAdapter.notifyItemChangedForModel(fileInfo);
    }
}
