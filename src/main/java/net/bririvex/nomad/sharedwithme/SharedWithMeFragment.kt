/*
 * Shows the items shared with the user as a browsable folder list, built on FilesFragment and
 * driven by SharedWithMeViewModel. On every resume it first waits for the view model's local link
 * migration to finish, then attaches LiveData observers, restores the scroll position and
 * refreshes the breadcrumbs. User input from list clicks, breadcrumbs, back presses, barcode
 * results and deep-link arguments is turned into view model calls. The view model answers through
 * LiveData, mainly one-shot UI actions, which this fragment turns into activities, dialogs and
 * toasts. The current folder path is kept in the view model and mirrored into the breadcrumb bar
 * and the FAB by setCurrentFolder.
 */
package net.bririvex.nomad.sharedwithme

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import net.bririvex.genericutils.extractStorageTypeFromResourceUri
import net.bririvex.genericutils.removeLastPathComponent
import net.bririvex.genericutils.trimEndingPathSeparator
import net.bririvex.genericutils.connectivity.NetworkState
import net.bririvex.nomad.R
import net.bririvex.nomad.VgxViewerChoosingActivity
import net.bririvex.nomad.data.FileInfo
import net.bririvex.nomad.data.api.Errors
import net.bririvex.nomad.data.api.retrofit.models.FileAsset
import net.bririvex.nomad.data.metrics.MetricsEventHandler
import net.bririvex.nomad.filelist.FileActionIntentComposer
import net.bririvex.nomad.filelist.FileListToolbar
import net.bririvex.nomad.filelist.FileViewIntentData
import net.bririvex.nomad.main.FilesClickListener
import net.bririvex.nomad.main.FilesFragment
import net.bririvex.nomad.sharedwithme.data.UISharedWithMeModel
import net.bririvex.nomad.sharedwithme.ui.SharedWithMeBottomActionBarListener
import net.bririvex.nomad.sharedwithme.ui.SharedWithMeListAdapter
import net.bririvex.nomad.sharedwithme.ui.breadcrumbs.SharedWithMePathParser
import net.bririvex.utils.FileInfoUtils
import net.bririvex.utils.MiscUtils
import net.bririvex.utils.Paths
import net.bririvex.utils.ToastCreator
import net.bririvex.utils.extensions.findViewById
import net.bririvex.vwdialogmanager.DialogUtils
import net.bririvex.widget.dialog.DialogInterfaces
import net.bririvex.widgets.PathParser
import net.bririvex.widgets.navigationdropdown.NavigationItem
import net.bririvex.utils.Paths.equalsIgnorePathSeparators

class SharedWithMeFragment : FilesFragment<UISharedWithMeModel>(), FilesClickListener<UISharedWithMeModel>, SharedWithMeBottomActionBarListener,
    DialogInterfaces.IUnmountConfirmationDialog {

    /**
     * Lazily created and scoped to this fragment, so the same instance, with its folder path,
     * selection and saved scroll states, outlives view recreation.
     */
    override val viewModel: SharedWithMeViewModel by lazy {
        ViewModelProviders.of(this).get(SharedWithMeViewModel::class.java)
    }

    private val sharedWithMePathParser: PathParser = SharedWithMePathParser()
    override fun getBreadcrumbBarPathParser(): PathParser = sharedWithMePathParser
    /**
     * The adapter gets this fragment as its click listener, so item clicks come back through
     * onViewFile and the FilesClickListener overrides below.
     */
    override val adapter = SharedWithMeListAdapter(this)

    /**
     * Cancels the migration subscription started in onResume; it is non-null only while that
     * subscription may still be pending, and onPause invokes and clears it.
     */
    private var disposeMigration: (() -> Unit)? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_shared_with_me, container, false)

    override fun onResume() {
        super.onResume()
        // All UI setup waits for the migration to complete. If it fails, the error is only printed
        // and none of the steps below run for this resume.
        val migration = viewModel.migrateLocalLinkFilesIfNeeded()
            .subscribe(
                {
                    observeData()
                    setupRecyclerView(requireContext())
                    viewModel.onViewActive()
                    viewModel.reinitDownloadController(childFragmentManager, this)
                    updateBreadCrumbBar(viewModel.currentFolder)
                },
                Throwable::printStackTrace
            )
        disposeMigration = { migration.dispose() }
    }

    override fun onPause() {
        super.onPause()
        // Disposing here stops a migration that finishes after pause from attaching observers or
        // touching the view while the fragment is in the background.
        disposeMigration?.invoke()
        disposeMigration = null
        val rv = findViewById(R.id.fileListRecyclerView) as RecyclerView
        viewModel.onViewInactive()
        // The layout manager state saved here is what setupRecyclerView restores on the next
        // resume.
        viewModel.saveRecyclerViewState(rv.layoutManager?.onSaveInstanceState())
    }

    /**
     * Called when the fragment is shown again without a new resume, so the breadcrumbs are rebuilt
     * from the view model's current folder.
     */
    fun onFragmentReattached() {
        viewModel.onFragmentReattached()
        updateBreadCrumbBar(viewModel.currentFolder)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // result of the barcode scanner
        if (requestCode == 30 && data != null) {
            // The scanned text is read from the "QRCode" extra; results with any other request
            // code or without data are ignored.
            val barcode = data.getStringExtra("QRCode")
            onBarcodeRead(barcode)
        }
    }

    override fun handleUploadServiceUpdate() {
    }

    override val currentStorage: NavigationItem get() = FileListToolbar.SharedWithMe()
    override fun getCurrentFolderSize(): Int = viewModel.getCurrentFolderFilesCount()

    override fun navigateToFolder(folder: UISharedWithMeModel) {
        super.navigateToFolder(folder)
        // At root the folder name alone is the path; deeper down it is appended to the current
        // path. For example, if trimEndingPathSeparator turns the current folder "Docs/" into
        // "Docs", opening "Plans" gives "Docs/Plans/".
        val folderPath = if (viewModel.isInRoot()) folder.name else buildNextFolderPath(folder.name)
        // The path is set locally before the view model loads the folder, so the breadcrumbs and
        // FAB update right away.
        setCurrentFolder(folderPath)
        viewModel.navigateToFolder(folderPath, folder.resourceUri)
        viewModel.filesLocked = false
    }

    override fun openDownloadedFile(downloadedFile: UISharedWithMeModel) {}

    override fun showStorageAccessRevokeDialog(e: Errors.HttpClientErrorException) {}

    override fun isModelDirectory(model: UISharedWithMeModel): Boolean = model.isDirectory

    /**
     * A model with no flags counts as not duplicate here, and as supported and valid in the two
     * checks below.
     */
    override fun isNameDuplicateForModel(model: UISharedWithMeModel): Boolean = model.flags?.isNameDuplicate ?: false

    override fun isFileTypeSupportedForModel(model: UISharedWithMeModel): Boolean = model.flags?.isFileTypeSupported ?: true

    override fun isNameValidForModel(model: UISharedWithMeModel): Boolean = model.flags?.isNameValid ?: true

    override fun getNameForModel(model: UISharedWithMeModel): String = model.name

    override fun getStorageTypeForModel(model: UISharedWithMeModel): String = extractStorageTypeFromResourceUri(model.resourceUri)

    override fun onViewFile(position: Int, model: UISharedWithMeModel) {
        viewModel.onFileClicked(model)
    }

    override fun onFileDownloadClicked(model: UISharedWithMeModel) {
        super.onFileDownloadClicked(model)

        // Elvis binds tighter than &&, so this is "is a Bririvex file" and "name is valid, or
        // flags are missing".
        val isBririvexFile =
            FileInfoUtils.getFileTypeFromName(model.name) == FileInfo.FILETYPE.BRIRIVEX
                    && model.flags?.isNameValid ?: true

        // A Bririvex file with a reported size of zero goes to 3D generation instead of a plain
        // download.
        if (isBririvexFile && model.fullSize == 0L) {
            onGenerate3dClicked(model)
        } else {
            // Every other file, including a Bririvex file with a non-zero size, goes through the
            // view model's download with this fragment's child fragment manager.
            viewModel.downloadFile(model.resourceUri, childFragmentManager, this, false)
        }
    }

    override fun onFileShareClicked(model: UISharedWithMeModel) {
    }

    override fun onFileShareLinkClicked(model: UISharedWithMeModel) {
    }

    override fun refreshCurrentFolder() = viewModel.refreshCurrentFolder()

    override fun cancelDownloads() = viewModel.cancelDownloads()

    /**
     * Back is handled in priority order: a running download is cancelled, then a pending delete is
     * dropped with its spinner, then selection mode is left, then at root the task goes to the
     * background, and otherwise the list moves up one folder.
     */
    override fun onBackPressed() {
        if (viewModel.isDownloadRunning()) {
            viewModel.cancelDownloads()
        } else if (!viewModel.isDeleteControllerUnsubscribed()) {
            viewModel.unsubscribeDelete()
            hideProgressSpinner()
        } else if (viewModel.isInSelectionMode) {
            // Since selection mode is on, this passes false and turns it off.
            setSelectionToolModeEnabled(!viewModel.isInSelectionMode)
        } else if (viewModel.isInRoot()) {
            requireActivity().moveTaskToBack(true)
        } else {
            goToParentFolder()
        }
    }

    override fun onSwipeToRefresh() {
        viewModel.refreshCurrentFolder()
        // The swipe indicator is cleared at once; refresh progress is shown through
        // isRefreshingLiveData and refreshDisplayMode.
        swipeRefreshLayout.isRefreshing = false
    }

    override fun setupRecyclerView(context: Context) {
        super.setupRecyclerView(context)
        // Restores the scroll state saved in onPause; the cast assumes the base setup installed a
        // LinearLayoutManager.
        viewModel.recyclerViewState?.let {
            val layoutManager = recyclerView.layoutManager as LinearLayoutManager
            layoutManager.onRestoreInstanceState(it)
        }
    }

    override fun startBarcodeScannerActivity() {
        // The flag is only set when online; if the device is offline when the result comes back,
        // onBarcodeRead resets it.
        if (NetworkState.isOnline()) viewModel.shouldSkipNextRefresh = true
        super.startBarcodeScannerActivity()
    }

    override fun canStartPhotogrammetryForItems(items: List<UISharedWithMeModel>): Boolean {
        // The explicit super<SharedWithMeBottomActionBarListener> picks that interface's default
        // rule for the bottom action bar; the overrides below do the same for each action.
        return super<SharedWithMeBottomActionBarListener>.canStartPhotogrammetryForItems(items)
    }

    override fun canGenerate3dForItems(items: List<UISharedWithMeModel>): Boolean {
        return super<SharedWithMeBottomActionBarListener>.canGenerate3dForItems(items)
    }

    override fun canProcessPdfForItems(items: List<UISharedWithMeModel>): Boolean =
        super<SharedWithMeBottomActionBarListener>.canProcessPdfForItems(items)

    override fun canMountItems(items: List<UISharedWithMeModel>): Boolean {
        return super<SharedWithMeBottomActionBarListener>.canMountItems(items)
    }

    override fun canUnmountItems(items: List<UISharedWithMeModel>): Boolean {
        return super<SharedWithMeBottomActionBarListener>.canUnmountItems(items)
    }

    override fun canDownloadItems(items: List<UISharedWithMeModel>): Boolean {
        return super<SharedWithMeBottomActionBarListener>.canDownloadItems(items)
    }

    override fun canDeleteItems(items: List<UISharedWithMeModel>): Boolean {
        return super<SharedWithMeBottomActionBarListener>.canDeleteItems(items)
    }

    override fun canCreateFolder(): Boolean {
        // Creating a folder needs a network connection and edit permission on the current folder.
        return MiscUtils.isNetworkAvailable() && viewModel.currentFolderHasEditPermissions()
    }

    override fun canStartPhotogrammetry(): Boolean {
        return super.canStartPhotogrammetry() && viewModel.currentFolderHasEditPermissions()
    }

    override fun canUploadPhoto(): Boolean {
        // Photo upload uses the same base check as photogrammetry, plus edit permission on the
        // current folder.
        return super.canStartPhotogrammetry() && viewModel.currentFolderHasEditPermissions()
    }

    override fun canScanBarcode(): Boolean {
        // Scanning is offered only at the root, where links are opened.
        return viewModel.isInRoot()
    }

    override fun onFileUploaded(fileAsset: FileAsset) {
        viewModel.onFileUploaded(fileAsset)
    }

    override fun downloadSelected() {
        viewModel.downloadSelectedItems(childFragmentManager, this)
    }

    override fun addOrRemoveFromHomeForSelected() {
        // canMountItems being true means the selection is not yet on the home screen, so it is
        // added at once. Otherwise removal first asks for confirmation, naming the first selected
        // item.
        val isFolderUnmounted = canMountItems(viewModel.selectedItems)
        if (isFolderUnmounted) {
            viewModel.mountSelectedFolder(isFolderUnmounted)
            disableSelectionMode()
            ToastCreator.showToast(requireContext().resources, R.string.folder_added_to_home)
        } else {
            dialogDisplayer.showUnmountConfirmationDialog(viewModel.selectedItems.first().name)
        }
    }

    override fun positiveUnmountConfirmationButton(dialog: DialogInterface?, args: Bundle) {
        // Passing false removes the selected folder from home; this runs only after the user
        // confirms in the dialog.
        viewModel.mountSelectedFolder(false)
        ToastCreator.showToast(requireContext().resources, R.string.folder_removed_to_home)
        disableSelectionMode()
    }

    override fun onClick(storagePrefix: String, index: Int) {
        // Index -1 means the storage prefix itself, the root crumb; only a root crumb on the
        // shared-with-me prefix is tracked as a home button click.
        if (storagePrefix.equalsIgnorePathSeparators(Paths.rootSharedWithMePrefix()) && index == -1) {
            MetricsEventHandler.trackUserActionFileList("home_button_clicked")
        }
        val path = viewModel.currentFolder
        // A non-negative index picks the sub path of the current folder at that depth. Clicking
        // the crumb for the folder already shown does nothing.
        val nextFolderPath = if (index > -1) Paths.getSubPath(path, index) else storagePrefix
        if (path == nextFolderPath) return
        navigateBackToFolderWithPath(nextFolderPath, index)
    }

    private fun navigateBackToFolderWithPath(nextFolderPath: String, index: Int) {
        setSelectionToolModeEnabled(false)
        // Going back to the root crumb stores an empty path locally while the view model still
        // receives the prefix.
        setCurrentFolder(if (index == -1) "" else nextFolderPath)
        viewModel.returnToFolder(nextFolderPath, index)
    }

    private fun startActivity(intentData: FileViewIntentData) {
        // The intent is built asynchronously. If no installed app can handle it, an error dialog
        // is shown instead of letting the exception escape.
        FileActionIntentComposer.getIntentForData(intentData, requireActivity())
            .subscribe { intent ->
                try {
                    startActivity(intent)
                } catch (e: ActivityNotFoundException) {
                    DialogUtils.showMessageDialog(
                        childFragmentManager,
                        true,
                        getString(R.string.dialog_error),
                        getString(R.string.filelist_no_apps),
                        null
                    )
                }
            }
    }

    private fun showVgxChoosingFragment(modelName: String, modelLocalPath: String) {
        // The chooser activity gets the model name and its local file path as the "fileName" and
        // "filePath" extras.
        val vgxViewerChoosingIntent = Intent(requireContext(), VgxViewerChoosingActivity::class.java)
        vgxViewerChoosingIntent.putExtra("fileName", modelName)
        vgxViewerChoosingIntent.putExtra("filePath", modelLocalPath)
        startActivity(vgxViewerChoosingIntent)
    }

    private fun observeData() {
        // onResume calls this after every migration, so old observers are removed first; without
        // this each resume would add another observer and actions would run more than once.
        viewModel.uiActions.removeObservers(this)
        viewModel.isRefreshingLiveData.removeObservers(this)
        viewModel.sharedWithMeModels.removeObservers(this)
        viewModel.onModelChangedEvent.removeObservers(this)
        viewModel.onInternetConnectivityChangedEvent.removeObservers(this)
        viewModel.onAllModelsDeletedEvent.removeObservers(this)
        viewModel.onForcedNavigationToFolderEvent.removeObservers(this)
        viewModel.uiActions.observe(
            this,
            Observer { uiActionEvent ->
                when (val content = uiActionEvent.contentIfNotHandled) {
                    is SharedWithMeUIAction.ShowVgxChoosingFragment -> {
                        showVgxChoosingFragment(content.modelName, content.modelLocalPath)
                    }
                    is SharedWithMeUIAction.StartActivity -> {
                        startActivity(content.intentData)
                    }
                    is SharedWithMeUIAction.ShowNotProcessedDialog -> {
                        dialogDisplayer.showSharedFileNotProcessedDialog(content.localPath)
                    }
                    is SharedWithMeUIAction.ExecuteWithContextData -> {
                        // Some actions need the child fragment manager and this fragment, so the
                        // view model hands over a procedure that runs with them.
                        content.procedure(childFragmentManager, this)
                    }
                    is SharedWithMeUIAction.ShowLinkUnshared -> {
                        handleLinkUnshared()
                    }
                    is SharedWithMeUIAction.ShowNewerVersionMessage -> {
                        showLinkNewerVersionMessage()
                    }
                    is SharedWithMeUIAction.OpenPresentationInBrowser -> {
                        openPresentation(content.url)
                    }
                    is SharedWithMeUIAction.ShowNotSupportedQrCodeMessage -> {
                        showNotSupportedQrCodeMessage()
                    }
                    null -> {}
                }
            }
        )
        viewModel.isRefreshingLiveData.observe(this, Observer(::refreshDisplayMode))
        viewModel.sharedWithMeModels.observe(
            this,
            Observer { models ->
                adapter.setData(models)
                updateUiOnModelsLoaded()
                // Pending deep links are handled only after a model list has arrived and the UI is
                // updated.
                processPendingLink()
            }
        )
        viewModel.onModelChangedEvent.observe(
            this,
            Observer { model -> adapter.updateItem(model) }
        )

        viewModel.onInternetConnectivityChangedEvent.observe(
            this,
            Observer(::switchOnline)
        )

        viewModel.onAllModelsDeletedEvent.observe(
            this,
            Observer { event ->
                event.contentIfNotHandled?.let {
                    disableSelectionMode()
                }
            }
        )

        viewModel.onForcedNavigationToFolderEvent.observe(
            this,
            Observer { event ->
                event.contentIfNotHandled?.let {
                    setupFabComponent()
                }
            }
        )
    }

    /**
     * Runs on every model list update: display mode, breadcrumbs, FAB, the active search, then the
     * scroll state saved for the current directory.
     */
    private fun updateUiOnModelsLoaded() {
        refreshDisplayMode()
        updateBreadCrumbBar(viewModel.currentFolder)
        setupFabComponent()
        performSearch()
        restoreRecyclerViewState()
    }

    private fun restoreRecyclerViewState() {
        // The saved state is per directory and comes from the view model; nothing is restored if
        // either it or the layout manager is missing.
        val savedState = viewModel.getCurrentDirectoryState()
        val layoutManager = recyclerView.layoutManager
        if (savedState != null && layoutManager != null) layoutManager.onRestoreInstanceState(savedState)
    }

    private fun openPresentation(url: String) {
        Intent(Intent.ACTION_VIEW).also { intent ->
            intent.data = Uri.parse(url)
            startActivity(intent)
        }
        // Clears filesLocked after the browser is launched, as navigateToFolder does after a
        // folder change.
        viewModel.filesLocked = false
    }

    private fun processPendingLink() {
        // The link is removed from the arguments before it is passed on, so later model updates do
        // not open the same deep link again.
        val linkText = arguments?.getString("DeeplinkUri")
        if (linkText != null) {
            arguments?.remove("DeeplinkUri")
            viewModel.onLinkObtained(linkText, childFragmentManager, this)
        }
    }

    private fun goToParentFolder() {
        // The view model moves up first; the toolbar is reset and the local path becomes empty at
        // root, or the view model's current folder with its last component removed.
        viewModel.goToParentFolder()
        reInitToolbar(currentStorage, false, this)
        setCurrentFolder(if (viewModel.isInRoot()) "" else removeLastPathComponent(viewModel.currentFolder))
    }

    /**
     * Keeps the view model's path, the breadcrumb bar and the FAB in step; the FAB is rebuilt for
     * each folder change.
     */
    private fun setCurrentFolder(path: String) {
        viewModel.currentFolder = path
        updateBreadCrumbBar(path)
        setupFabComponent()
    }

    private fun onBarcodeRead(barcodeValue: String) {
        if (NetworkState.isOnline()) {
            // A scanned code is handled like any other link when online. Offline, the internet
            // dialog is shown and the skip flag set in startBarcodeScannerActivity is cleared.
            viewModel.onLinkObtained(barcodeValue, childFragmentManager, this)
        } else {
            dialogDisplayer.showInternetDialog()
            viewModel.shouldSkipNextRefresh = false
        }
    }

    private fun switchOnline(isOnline: Boolean) {
        // Only losing the connection is handled: selection mode ends and the list is redrawn in
        // offline mode. Coming back online has no effect here.
        if (!isOnline) {
            ToastCreator.showToast(resources, R.string.filelist_offline_mode_snackbar_text)
            disableSelectionMode()
            refreshDisplayMode()
        }
    }

    private fun buildNextFolderPath(nextFolderName: String): String {
        val path = viewModel.currentFolder
        return trimEndingPathSeparator(path) + "/" + nextFolderName + "/"
    }

    private fun handleLinkUnshared() {
        // Selection mode is left before the message, since the unshared link may have been among
        // the selected items.
        disableSelectionMode()
        showLinkUnsharedMessage()
    }

    private fun showLinkUnsharedMessage() {
        val unsharedLinkMessage = getString(R.string.unshared_link_message)
        ToastCreator.showToast(unsharedLinkMessage)
    }

    private fun showLinkNewerVersionMessage() {
        val unsharedLinkMessage = getString(R.string.newer_version_link_message)
        ToastCreator.showToast(unsharedLinkMessage)
    }

    private fun showNotSupportedQrCodeMessage() {
        val notSupportedQrCodeMessage = getString(R.string.qr_code_not_supported)
        ToastCreator.showToast(notSupportedQrCodeMessage)
    }

}
