/*
 * Provides an abstract base for a file-list screen over a generic item type T. Subclasses supply
 * the adapter, view model and per-storage rules, and this class turns taps, long presses, menu,
 * toolbar and floating-button actions into navigation, selection mode or dialogs. Dialog button
 * callbacks then start view-model work such as deletes, PDF and 3D jobs or photogrammetry jobs,
 * and job, upload and connectivity events flow back in to refresh rows or the folder. Selection,
 * search text, the click lock and refreshing state live in the view model, so they outlast view
 * rebuilds. Lateinit members are set in onActivityCreated, onStart and onResume, and later
 * callbacks depend on that order.
 */
package net.bririvex.nomad.main

import bririvex.net.filedownloader.DownloadProgress
import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.core.app.ActivityCompat
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.github.clans.fab.FloatingActionMenu
import io.reactivex.Flowable
import io.reactivex.disposables.CompositeDisposable
import java.lang.ref.WeakReference
import java.util.concurrent.TimeUnit
import net.bririvex.barcodescanner.QRCodeScannerActivity
import net.bririvex.genericutils.connectivity.ConnectivityChangesConsumer
import net.bririvex.genericutils.connectivity.NetworkState
import net.bririvex.nomad.BaseWebActivity
import net.bririvex.nomad.R
import net.bririvex.nomad.camera.CameraPermissionUtil
import net.bririvex.nomad.data.PreferencesConstants
import net.bririvex.nomad.data.api.APIClientFactory
import net.bririvex.nomad.data.api.retrofit.models.FileAsset
import net.bririvex.nomad.data.api.retrofit.models.jobs.Job
import net.bririvex.nomad.data.dialogs.DialogDelegate
import net.bririvex.nomad.data.dialogs.FileListDialogInteractor
import net.bririvex.nomad.data.download.PendingSyncItem
import net.bririvex.nomad.data.jobs.JobsManager
import net.bririvex.nomad.data.metrics.MetricsEventHandler
import net.bririvex.nomad.filelist.BottomActionBar
import net.bririvex.nomad.filelist.CameraDisplayer
import net.bririvex.nomad.filelist.FileListContracts
import net.bririvex.nomad.filelist.FileListDialogDisplayer
import net.bririvex.nomad.filelist.FileListFloatingActionMenu
import net.bririvex.nomad.filelist.getQueryOrNull
import net.bririvex.nomad.filelist.getSearchViewOrNull
import net.bririvex.nomad.filelist.hideDoneButton
import net.bririvex.nomad.filelist.setup
import net.bririvex.nomad.filelist.setupSearchViewMenuItem
import net.bririvex.nomad.filelist.showDoneButton
import net.bririvex.nomad.filelist.FileListToolbarController
import net.bririvex.nomad.filelist.OnToolbarActionListener
import net.bririvex.nomad.filelist.SpacesItemDecoration
import net.bririvex.nomad.filelist.breadcrumbs.StorageIconsProvider
import net.bririvex.nomad.filelist.viewholders.BaseViewHolder
import net.bririvex.nomad.login.NomadLoginManager
import net.bririvex.nomad.notifications.NotificationStream
import net.bririvex.nomad.notifications.data.jobs.JobEventData
import net.bririvex.nomad.session.Session
import net.bririvex.nomad.session.signOut
import net.bririvex.utils.MetricsTracker
import net.bririvex.utils.MiscUtils
import net.bririvex.utils.NomadConstants.MAX_PHOTOGRAMMETRY_IMAGES
import net.bririvex.utils.NomadConstants.MIN_PHOTOGRAMMETRY_IMAGES
import net.bririvex.utils.NomadLogger
import net.bririvex.utils.ProgressSpinnerUtil
import net.bririvex.utils.SpinnerDialogUtils
import net.bririvex.utils.ToastCreator
import net.bririvex.utils.extensions.findViewById
import net.bririvex.utils.initWidgetsModuleStrings
import net.bririvex.utils.recyclerview.RecyclerViewUtils
import net.bririvex.vwdialogmanager.DialogUtils
import net.bririvex.widget.dialog.DialogInterfaces
import net.bririvex.widget.dialog.download.DownloadsRecyclerViewAdapter
import net.bririvex.widgets.BreadcrumbBar
import net.bririvex.widgets.FloatingActionMenuComponent
import net.bririvex.widgets.PathParser
import net.bririvex.widgets.emptylayout.EmptyLayout
import net.bririvex.widgets.hideAnimated
import net.bririvex.widgets.navigationdropdown.NavigationItem
import net.bririvex.widgets.showAnimated
import rx.Emitter
import rx.Observable
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers

/**
 * Base fragment that implements many listener interfaces so that toolbar, list, bottom bar,
 * floating menu, dialog, job and connectivity callbacks all land here. Subclasses decide what a
 * model is, whether it is a directory, and how to open or refresh it.
 */
abstract class FilesFragment<T> : Fragment(),
    DialogInterfaces.IFilesFragmentDialogs,
    OnToolbarActionListener,
    FilesClickListener<T>,
    FileListContracts.DownloadFileContract.View<T>,
    TabsActivity.ActivityActionsListener,
    BreadcrumbBar.BreadcrumbClickListener,
    FloatingActionMenuComponent.Communicator,
    FloatingActionMenuComponent.FileListFABCommunicator,
    FileListDialogInteractor,
    JobsManager.IJobsEventsListener,
    ConnectivityChangesConsumer,
    BottomActionBar.BottomActionBarListener<T>{
    /**
     * Created in onActivityCreated, and again in onResume if not yet set. It is subscribed in
     * onResume and unsubscribed in onPause.
     */
    private lateinit var dialogDelegate: DialogDelegate
    /**
     * Kept from onCreateOptionsMenu so the search view and the Done button can be reached later.
     * It is null until the menu is created, so the menu helpers are called on a nullable receiver.
     */
    private var menu: Menu? = null
    /**
     * Rebuilt on every onResume. It holds only a weak reference to the context and reads the
     * current folder URI lazily through the lambda.
     */
    private lateinit var cameraDisplayer: CameraDisplayer
    private lateinit var fabComponent: FloatingActionMenuComponent
    /**
     * Must be set through setInteractionListener before any toolbar storage action fires, or the
     * lateinit access throws.
     */
    private lateinit var viewInteractionListener: OnFragmentViewInteractionListener
    /**
     * Assigned inside the Observable.create block, so it exists only once
     * subscribeToRefreshOnJobCompletedListener has subscribed. It is replaced on each onResume.
     */
    private lateinit var refreshListener: RefreshListener
    /**
     * Set in onResume and unsubscribed in onPause, so pause must always follow a resume.
     */
    private lateinit var refreshOnJobCompletedSubscription: Subscription
    /**
     * Created in onStart by setupSupportActionBar. changeStorageMode, setupSearchView and onStop
     * all read it, so they must run after onStart.
     */
    private lateinit var fileListToolbarController: FileListToolbarController

    /**
     * Returns null when the view with that id is missing or is another view type, instead of
     * failing on a cast.
     */
    override val floatingActionMenu: FloatingActionMenu?
        get() {
        val fabView = findViewById<View>(R.id.filelist_fab_menu)
        return if (fabView is FloatingActionMenu) {
            fabView
        } else {
            null
        }
    }

    /**
     * RxJava 2 subscriptions tied to the started state. clear() in onStop disposes them but leaves
     * the container usable for the next start.
     */
    private val compositeDisposable = CompositeDisposable()

    /**
     * Created lazily because childFragmentManager and resources are only valid once the fragment
     * is attached.
     */
    protected val dialogDisplayer: FileListDialogDisplayer by lazy {
        FileListDialogDisplayer(childFragmentManager, resources)
    }

    fun setInteractionListener(listener: OnFragmentViewInteractionListener) {
        viewInteractionListener = listener
    }

    /**
     * Looked up on each access, so it always reflects the current view hierarchy.
     */
    val bottomActionBar: BottomActionBar<T>
        get() = findViewById(R.id.bottom_bar)

    protected val recyclerView: RecyclerView
        get() = findViewById(R.id.fileListRecyclerView)

    protected val swipeRefreshLayout: SwipeRefreshLayout
        get() = findViewById(R.id.swipeContainer)

    /**
     * Resets the search text and every saved sub-directory state before rebuilding the toolbar and
     * the floating menu for the new storage.
     */
    protected open fun changeStorageMode(storageMode: StorageMode?) {
        viewModel.searchedString = ""
        viewModel.clearSubDirectoryStates("", true)
        fileListToolbarController.setupToolbar(currentStorage, false)
        setupFabComponent()
    }

    /**
     * Hides the floating menu while items are being selected or the list is refreshing, so its
     * actions cannot run on a half-loaded list.
     */
    protected open fun shouldHideFabComponent(): Boolean {
        return viewModel.isInSelectionMode || viewModel.getIsRefreshing()
    }

    abstract val adapter: FilesAdapter<T>
    abstract val viewModel: FilesViewModel<T>
    abstract fun getCurrentFolderSize(): Int
    abstract val currentStorage: NavigationItem
    abstract fun getBreadcrumbBarPathParser() : PathParser

    abstract fun cancelDownloads()
    abstract fun isNameValidForModel(model: T): Boolean
    abstract fun getNameForModel(model: T): String
    abstract fun isFileTypeSupportedForModel(model: T): Boolean
    abstract fun isNameDuplicateForModel(model: T): Boolean
    abstract fun isModelDirectory(model: T): Boolean
    abstract fun getStorageTypeForModel(model: T): String
    abstract fun onViewFile(position: Int, model: T)
    abstract fun canCreateFolder(): Boolean
    abstract fun onFileUploaded(fileAsset: FileAsset)
    abstract fun onSwipeToRefresh()

    open fun canScanBarcode(): Boolean{
        return false
    }

    override fun resetPhotogrammetry() {

    }

    open fun canStartPhotogrammetry(): Boolean {
        return true
    }

    open fun canUploadPhoto(): Boolean{
        return true
    }

    /**
     * Saves the scroll position of the folder being left so it can be restored on return.
     * Overrides should call this before they change folders.
     */
    open fun navigateToFolder(folder: T){
        saveCurrentDirectoryState()
    }

    open fun isSwipeRefreshing(): Boolean {
        return swipeRefreshLayout.isRefreshing
    }

    /**
     * Called when the user and the session cookies requests done as the network connectivity came back
     * have succeeded.
     */
    open fun onUserAndSessionCookiesRequestSuccess() {
        NotificationStream.getInstance().start()
    }

    /**
     * Called when the user and the session cookies requests done as the network connectivity came back
     * have failed.
     */
    open fun onUserAndSessionCookiesRequestFailed(throwable: Throwable) {
        NomadLogger.logError(
            "FilesFragment",
            "The user or cookie request failed when the network connectivity came.",
            throwable
        )
        dialogDisplayer.showConnectionProblemDialog()
    }

    /**
     * Subscribes to a user and the session cookies request.
     */
    private fun subscribeToUserAndSessionCookiesRequest() {
        setDisplayMode(MODE_PROGRESS)
        val disposable = NomadLoginManager()
            .acquireUserAndSessionCookies()
            .subscribe({ onUserAndSessionCookiesRequestSuccess() }) {
                onUserAndSessionCookiesRequestFailed(it)
            }
        compositeDisposable.add(disposable)
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this call, onCreateOptionsMenu is never invoked and the search view and Done
        // button never appear.
        setHasOptionsMenu(true)
    }

    override fun onResume() {
        super.onResume()

        // Starts network monitoring and registers for switchToOnline and switchToOffline. onPause
        // removes the consumer again.
        NetworkState.startMonitoring()
        NetworkState.addConsumer(this)

        // onActivityCreated normally sets the delegate already, so this only covers the case where
        // it is still missing.
        if (!::dialogDelegate.isInitialized){
            initializeDialogDelegate(requireActivity())
        }
        dialogDelegate.subscribe(this)

        cameraDisplayer = CameraDisplayer(WeakReference(requireContext())) {
            viewModel.currentFolderResourceUri
        }

        subscribeToRefreshOnJobCompletedListener()

        // Guests and offline sessions get no job event stream. onJobUpdate and onJobCompleted then
        // never fire until a later resume.
        if (Session.type !== Session.Type.GUEST && NetworkState.isOnline()) {
            viewModel.jobsManager.subscribe(this)
        }

        // If a submission was still in progress when the fragment paused, polling picks up its
        // outcome through the onJobsSubmission callbacks.
        if (viewModel.isSubmittingJobs){
            viewModel.jobsManager.pollJobsState(this)
        }

        // Observers are added here and removed in onPause, so each resume registers them exactly
        // once.
        subscribeForData()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        this.menu = menu
        inflater.inflate(R.menu.filelist_menu, menu)
        // Must run after inflation because setupSearchView looks up the search item in the menu
        // just stored.
        setupSearchView()
        // Restores the Done button when the menu is rebuilt while selection mode is still on, for
        // example after a configuration change.
        if (viewModel.isInSelectionMode) {
            menu.showDoneButton()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.filelist_done) {
            // The Done item toggles selection mode, and turning it off clears every selection.
            setSelectionToolModeEnabled(!viewModel.isInSelectionMode)
        }


        // Returns true for every item, including ones this fragment does not handle, so the
        // activity never receives them.
        return true
    }

    override fun onPause() {
        super.onPause()
        // When the activity is finishing there is no later return to this folder, so its scroll
        // state is not saved.
        if (!requireActivity().isFinishing) {
            saveCurrentDirectoryState()
        }
        NetworkState.removeConsumer(this)
        if (::dialogDelegate.isInitialized) {
            dialogDelegate.unsubscribe()
        }
        // Stops the debounced job-completion refresh. A completion arriving after this point still
        // calls onRefresh, but nothing consumes it until the next resume subscribes again.
        refreshOnJobCompletedSubscription.unsubscribe()
        viewModel.jobsManager.unsubscribe()
        viewModel.uploadController.onFileUploadedEvent.removeObservers(this)
        viewModel.filesUiAction.removeObservers(this)
    }

    override fun onStop() {
        super.onStop()
        // Keeps the current query in the view model so setupSearchView can restore it on the next
        // menu creation.
        searchView.getQueryOrNull()?.let {
            viewModel.searchedString = it
        }
        // The listener is detached so a query change while stopped cannot filter the adapter.
        searchView?.setOnQueryTextListener(null)
        fileListToolbarController.cleanupToolbar(isDetached)
        findViewById<BreadcrumbBar>(R.id.breadcrumbs).clear()
        fabComponent.closeActionMenu()
        compositeDisposable.clear()
        // The delete controller is stopped only on real exit; a plain stop leaves pending deletes
        // running.
        if (requireActivity().isFinishing) {
            viewModel.deleteController.stop()
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        initWidgetsModuleStrings(requireContext())

        setupBreadcrumbsBar()
        // The floating menu component needs the inflated overlay view, so it is built here rather
        // than in onCreate.
        fabComponent = FileListFloatingActionMenu(this, findViewById<View>(R.id.fab_overlay)).apply {
            init()
        }

        initializeDialogDelegate(requireActivity())
    }

    override fun onStart() {
        super.onStart()
        // Toolbar setup must come first because it creates fileListToolbarController, which later
        // calls depend on.
        setupSupportActionBar()
        setupBottomActionBar()
        setupSwipeToRefresh()
        findViewById<Button>(R.id.viewModeButton).setOnClickListener {
            switchViewMode()
        }
        // Sets the button icon for the mode the view model holds at start.
        setupViewModeButton()
        findViewById<BreadcrumbBar>(R.id.breadcrumbs).setListener(this)
        setupFabComponent()
    }

    override fun onActivityRequestPermissionsResult(
    requestCode: Int,
    permissions: Array<out String>,
    grantResults: IntArray
    ) {
            // The displayer maps the request code and grant results to an intent and request code,
            // or to null when nothing should start, in which case startActivityFromIntent does
            // nothing.
            val intentResult = cameraDisplayer.intentForPermissionsResult(requestCode, grantResults)
            startActivityFromIntent(intentResult)
    }

    /**
     * Null means no activity to start; otherwise the pair supplies the intent and its request
     * code.
     */
    private fun startActivityFromIntent(intentForResult: Pair<Intent, Int>?){
        intentForResult?.let {
            startActivityForResult(it.first, intentForResult.second)
        }
    }

    /**
     * Each storage switch leaves selection mode first, so selected items from one storage are
     * never carried into another.
     */
    override fun showSharedWithMeFolder() {
        setSelectionToolModeEnabled(false)
        viewInteractionListener.onSharedWithMeClicked()
    }

    override fun showRootFolder() {
        setSelectionToolModeEnabled(false)
        viewInteractionListener.onHomeClicked()
    }

    override fun showDropboxFolder() {
        setSelectionToolModeEnabled(false)
        viewInteractionListener.onDropboxClicked()
    }

    override fun showGoogleDriveFolder() {
        setSelectionToolModeEnabled(false)
        viewInteractionListener.onGoogleDriveClicked()
    }

    override fun showSharedFragment() {
        setSelectionToolModeEnabled(false)
        viewInteractionListener.onSharedClicked()
    }

    override fun onNavigationDropdownVisibilityChanged(isVisible: Boolean) {
        viewModel.isNavigationDropdownOpened = isVisible
    }

    override fun onItemClicked(holder: BaseViewHolder, position: Int, model: T) {
        // While a folder open or file view is pending, every click is ignored. The lock is
        // released by showDirectoryChanged or clearBlockedState.
        if (viewModel.filesLocked) {
            return
        }
        if (viewModel.isInSelectionMode) {
            toggleItemSelected(model)
            // Deselecting the last item ends selection mode. Because isInSelectionMode is true
            // here, !isInSelectionMode passes false.
            if (viewModel.selectedItems.isEmpty()) {
                setSelectionToolModeEnabled(!viewModel.isInSelectionMode)
            } else {
                bottomActionBar.setup()
            }
        } else {
            // The error check returns true when it showed a dialog, and in that case nothing is
            // opened and the lock stays off.
            if (!showErrorDialogIfNecessary(model)) {
                viewModel.filesLocked = true
                if (isModelDirectory(model)) {
                    navigateToFolder(model)
                } else {
                    onViewFile(position, model)
                }
            }
        }

        // Runs on every path except the locked early return, so the row redraws its selection or
        // open state.
        adapter.onModelUpdated(holder, model)
    }

    override fun onItemLongPress(holder: BaseViewHolder, position: Int, model: T) {
        // Selection is blocked offline because the bottom-bar actions act on the server.
        if (!NetworkState.isOnline()) {
            ToastCreator.showToast(resources, R.string.select_not_available_offline)
            return
        }
        // A long press during selection does nothing; single taps toggle items instead.
        if (viewModel.isInSelectionMode) {
            return
        }
        setSelectionToolModeEnabled(true)
        toggleItemSelected(model)
        bottomActionBar.setup()
    }

    override fun onFileDownloadClicked(model: T) {
        MetricsEventHandler.trackUserActionFileList("download_clicked_from_context_menu")
    }

    override fun onFileDeleteClicked(model: T) {
        MetricsEventHandler.trackUserActionFileList("delete_clicked_from_context_menu")
        // Context-menu actions replace the selection with this one model and pass dismiss
        // instruction 1, so deselectIfNeeded clears it when the dialog closes.
        viewModel.selectSingleItem(model)
        deleteSelected(1)
    }

    override fun onFileProcessClicked(model: T) {
        MetricsEventHandler.trackUserActionFileList("process_clicked_from_context_menu")
        viewModel.selectSingleItem(model)
        processSelected(1)
    }

    override fun onGenerate3dClicked(model: T) {
        MetricsEventHandler.trackUserActionFileList("generate_3d_model_clicked_from_context_menu")
        viewModel.selectSingleItem(model)
        generate3dForSelected(1)
    }

    override fun onPhotogrammetryClicked(model: T) {
        viewModel.selectSingleItem(model)
        showPhotogrammetryFolderDialog()
    }

    /**
     * Back closes the spinner dialog and also runs onBackPressed. The listener returns true for
     * every key, so no key reaches the dialog's own handling.
     */
    override fun KeyListenerSpinnerProgress(): DialogInterface.OnKeyListener? {
        return DialogInterface.OnKeyListener { dialog, keyCode, event ->

            if (keyCode == KeyEvent.KEYCODE_BACK) {
                onBackPressed()
                dialog.dismiss()
            }
            true
        }
    }

    override fun getViewToBeAddedSpinner(args: Bundle?): View {
        return SpinnerDialogUtils.getProgressSpinnerDialogDefaultView(
            requireActivity(),
            R.layout.progress_dialog
        )
    }

    override fun deleteSelected(dialogDismissInstruction: Int) {
        dialogDisplayer.showDeleteSelectedDialog(dialogDismissInstruction)
    }

    override fun getSelected(): List<T> {
        return viewModel.selectedItems
    }

    override fun showToastNoFilesSelected() {
        ToastCreator.showToast(requireContext().resources, R.string.no_files_selected)
    }

    /**
     * The dismiss instruction travels in the dialog args under "DialogDismissSelection", where
     * deselectIfNeeded reads it when a button is pressed.
     */
    override fun processSelected(dialogDismissInstruction: Int) {
        val args = Bundle().apply {
            putInt("DialogDismissSelection", dialogDismissInstruction)
        }

        // Sessions of any type other than VSS get the not-enabled dialog instead of PDF
        // generation, and no metric is recorded for them.
        if (Session.type !== Session.Type.VSS) {
            dialogDisplayer.showVssNotEnabledDialog(args)
        } else {
            MetricsTracker.trackGeneratePdfMetrics(viewModel.selectedItems.size)
            dialogDisplayer.showGeneratePDFDialog(args)
        }
    }

    override fun generate3dForSelected(dialogDismissInstruction: Int) {
        dialogDisplayer.showGenerate3DModelDialog(dialogDismissInstruction)
    }

    override fun showPhotogrammetryFolderDialog() {
        if (Session.type !== Session.Type.VSS) {
            dialogDisplayer.showVssNotEnabledDialog(Bundle())
        } else {
            // Counts the images within the selection, then checks the count against the inclusive
            // range MIN_PHOTOGRAMMETRY_IMAGES..MAX_PHOTOGRAMMETRY_IMAGES. Only an in-range count
            // opens the folder dialog, with the count passed along.
            compositeDisposable.add(
                getSelectedImagesCountFlowable()
                    .subscribe({
                        if (it in MIN_PHOTOGRAMMETRY_IMAGES..MAX_PHOTOGRAMMETRY_IMAGES) {
                            showStartJobDialog(it)
                        } else {
                            dialogDisplayer.showInvalidPhotogrammetryJobDialog()
                        }
                    }, Throwable::printStackTrace)
            )
        }
    }

    override fun startBarcodeScannerActivity() {
        // Starts the scanner for result with request code 30 only when online; otherwise it shows
        // the internet dialog.
        if(NetworkState.isOnline()){
            val intent = Intent(requireContext(), QRCodeScannerActivity::class.java)
            startActivityForResult(intent, 30)
        } else {
            dialogDisplayer.showInternetDialog()
        }
    }

    override fun showCreateFolderDialog() {
        dialogDisplayer.showCreateFolderDialog(viewModel.currentFolder)
    }

    override fun startCameraActivity() {
        // The callback either launches the camera intent at once or asks for the missing
        // permissions with request code 1. The permission result comes back through
        // onActivityRequestPermissionsResult.
        CameraPermissionUtil.handleCameraPermission(requireActivity()){granted: Boolean, requiredPermissions: Array<String> ->
            if(granted){
                startActivityFromIntent(cameraDisplayer.getCameraIntent())
            } else {
                ActivityCompat.requestPermissions(requireActivity(), requiredPermissions, 1)
            }
        }
    }

    override fun startPhotogrammetryActivity() {
        // Checks run in order: a non-VSS session gets the not-enabled dialog, then the tour is
        // shown once, and only after that is the camera permission checked and the capture
        // started, or permissions requested with code 2.
        if (Session.type !== Session.Type.VSS) {
            dialogDisplayer.showVssNotEnabledDialog(Bundle())
        } else if (!PreferencesConstants.getIsPhotogrammetryTourShown()) {
            showPhotogrammetryTour()
        } else {
            CameraPermissionUtil.handleCameraPermission(requireActivity()){granted: Boolean, requiredPermissions: Array<String> ->
                if(granted){
                    startActivityFromIntent(cameraDisplayer.getPhotogrammetryIntent())
                } else {
                    ActivityCompat.requestPermissions(requireActivity(), requiredPermissions, 2)
                }
            }
        }
    }

    override fun createFolderDialogView(args: Bundle): View {
        return dialogDelegate.createFolderDialogView(args)
    }

    override fun createFolderDialogShowListener(dialog: DialogInterface, args: Bundle) {
        return dialogDelegate.createFolderDialogShowListener(dialog, args)
    }

    /**
     * Any dialog dismissal rebuilds the bottom bar so its buttons match the selection that is
     * left.
     */
    override fun onDismiss(dialog: DialogInterface?) {
        bottomActionBar.setup()
    }

    override fun onPositiveCreateFolderDialogClicked(folderName: String, currentFolder: String, args: Bundle) {
        // Builds the new folder's URI from the typed name and parent, then asks the API to create
        // it.
        val newFolderResourceURI = viewModel.composeResourceUriForNewFolder(folderName, currentFolder)

        APIClientFactory.getAPIClient().newFolder(newFolderResourceURI)
            .subscribe({
                // The folder is refreshed only when the current folder has no notifications.
                if (!viewModel.currentFolderHasNotifications()) {
                    refreshCurrentFolder()
                }
            }, { onCreationFailed(it) })
    }

    override fun folderExists(parentFolder: String, folderName: CharSequence): Boolean {
        return viewModel.folderExists(parentFolder, folderName)
    }

    override fun startPhotogrammetryJob(outputFolder: String, args: Bundle) {
        // Gathers the images from the selected items, starts the job with them, and then leaves
        // selection mode, which also clears the selection.
        val disposable = viewModel.getImagesFromSelectedItems().subscribe({
            viewModel.startPhotogrammetryJob(outputFolder, it)
            setSelectionToolModeEnabled(false)
        }, Throwable::printStackTrace)

        compositeDisposable.add(disposable)
    }

    private fun showPhotogrammetryTour() {
        startActivity(cameraDisplayer.getPhotogrammetryTourIntent())
    }

    private fun onCreationFailed(throwable: Throwable) {
        // A failure carrying a message is reported as a name already present in the trash. A
        // failure without a message is treated as a connectivity problem.
        if (throwable.message != null) {
            DialogUtils.showMessageDialog(
                childFragmentManager,
                true,
                getString(R.string.warning),
                getString(R.string.create_folder_already_exists_in_trash),
                null
            )
        } else {
            dialogDisplayer.showInternetDialog()
        }
    }

    private fun initializeDialogDelegate(activity: Activity) {
        val inputManager = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        dialogDelegate = DialogDelegate(inputManager, activity.layoutInflater, activity.resources)
    }

    private val searchView: SearchView?
            get() = menu.getSearchViewOrNull()

    private fun setupSearchView() {
        // The close callback clears the stored query so a collapsed search is not restored later.
        menu.setupSearchViewMenuItem(viewModel.searchedString, fileListToolbarController.toolbarStorageNavigationVisibilityAction) {
            viewModel.searchedString = ""
        }
        // Applies the saved query to the adapter's filter and refreshes the display mode whenever
        // filtering finishes.
        searchView.setup(viewModel.searchedString, adapter) {
            refreshDisplayMode()
        }
    }

    /**
     * Called after a folder change. It leaves selection mode, rebuilds search and the floating
     * menu for the new folder, and releases the click lock set in onItemClicked.
     */
    protected open fun showDirectoryChanged(pathToBeSet: String) {
        if (viewModel.isInSelectionMode) {
            setSelectionToolModeEnabled(false)
        }
        setupSearchView()
        setupFabComponent()
        viewModel.filesLocked = false
    }

    private fun setupSupportActionBar() {
        // The controller is rebuilt on every start from the current view and storage, and it
        // restores the dropdown's open state.
        fileListToolbarController = FileListToolbarController(view, false).also {
            it.reInitToolbar(currentStorage, viewModel.isNavigationDropdownOpened, this)
        }

        val activity = requireActivity() as AppCompatActivity

        activity.setSupportActionBar(fileListToolbarController.toolbar)
        // The title is blanked so only the controller's own storage navigation shows in the
        // toolbar.
        activity.supportActionBar?.title = ""
    }

    private fun setupLayoutManagerForGrid(lm: LinearLayoutManager) {
        val context = requireContext()
        val numColumns =
            RecyclerViewUtils.calculateNumColumns(
                context.resources,
                context.resources.getBoolean(
                    R.bool.is_tablet
                )
            )
        // Only called in grid mode, where getLayoutManagerForViewMode built a GridLayoutManager,
        // so this cast holds. The span lookup lets the adapter give some rows a different width
        // than one column.
        val layoutManagerGrid = lm as GridLayoutManager
        adapter.setLayoutManager(layoutManagerGrid)
        layoutManagerGrid.spanSizeLookup = RecyclerViewUtils.getSpanSizeLookup(
            layoutManagerGrid,
            adapter,
            numColumns
        )
    }

    /**
     * The column count depends on resources and the tablet flag, and it is only used for the grid
     * case.
     */
    private fun getLayoutManagerForViewMode(viewMode: ViewMode, context: Context): LinearLayoutManager {
        val numColumns =
            RecyclerViewUtils.calculateNumColumns(
                context.resources,
                context.resources.getBoolean(
                    R.bool.is_tablet
                )
            )

        return when (viewMode) {
            ViewMode.GRID -> GridLayoutManager(context, numColumns)
            ViewMode.LIST -> LinearLayoutManager(context)
        }
    }

    private fun getCurrentViewMode(): ViewMode {
        return if (PreferencesConstants.getIsInListMode()) {
            ViewMode.LIST
        } else {
            ViewMode.GRID
        }
    }

    private fun setupRecyclerViewItemDecoration(viewMode: ViewMode, lm: LinearLayoutManager) {
        val context = requireContext()
        val recyclerView = recyclerView
        val itemCount = recyclerView.itemDecorationCount
        // Only the last decoration is removed, so switching modes replaces the previous decoration
        // rather than stacking a new one each time.
        if (itemCount > 0) {
            recyclerView.removeItemDecorationAt(itemCount - 1)
        }

        if (viewMode == ViewMode.GRID) {
            // Grid mode adds item spacing; list mode adds line dividers drawn along the layout
            // manager's orientation.
            val itemOffset = RecyclerViewUtils.getItemSpacing(context.resources)
            recyclerView.addItemDecoration(SpacesItemDecoration(itemOffset))
        } else {
            val decoration = DividerItemDecoration(context, lm.orientation)

            decoration.setDrawable(
                ResourcesCompat.getDrawable(
                    requireContext().resources,
                    R.drawable.filelist_line_divider,
                    null
                )!!
            )

            recyclerView.addItemDecoration(decoration)
        }
    }

    protected open fun setupRecyclerView(context: Context) {
        // The mode is read from preferences each time this runs, not from viewModel.viewMode.
        val currentViewMode = getCurrentViewMode()
        val layoutManager = getLayoutManagerForViewMode(currentViewMode, context)
        setupRecyclerViewItemDecoration(currentViewMode, layoutManager)

        recyclerView.apply {
            this.layoutManager = layoutManager
            // The adapter learns the grid flag and the current selection before it is attached, so
            // rows bind with the correct layout and check state.
            adapter = this@FilesFragment.adapter.also {
                it.isGrid = currentViewMode == ViewMode.GRID
                it.setSelectedItems(viewModel.selectedItems)
            }
        }

        // Grid needs its span lookup set after the layout manager and adapter are assigned.
        if (currentViewMode == ViewMode.GRID) {
            setupLayoutManagerForGrid(layoutManager)
        }
    }

    protected fun reInitToolbar(
        currentStorage: NavigationItem,
        isNavigationDropdownOpened: Boolean,
        listener: OnToolbarActionListener
    ) =
        fileListToolbarController.reInitToolbar(currentStorage, isNavigationDropdownOpened, listener)

    protected fun setRefreshing(isRefreshing: Boolean) {
        viewModel.setIsRefreshing(isRefreshing)
    }

    protected fun updateBreadCrumbBar(folder: String) {
        findViewById<BreadcrumbBar>(R.id.breadcrumbs).setPath(folder)
    }

    protected fun onSwipeRefreshFinished() {
        swipeRefreshLayout.isRefreshing = false
    }

    /**
     * Visibility and each action depend on the subclass capability hooks and on
     * shouldHideFabComponent, so this is re-run after any change to selection, refresh state,
     * folder or storage.
     */
    protected fun setupFabComponent() {
        fabComponent.setup(
            "",
            shouldHideFabComponent(),
            canCreateFolder(),
            canStartPhotogrammetry(),
            canScanBarcode(),
            canUploadPhoto()
        )
    }

    private fun getEmptyView() = findViewById<EmptyLayout>(R.id.emptyView)

    private fun onSelectionToolModeEnabled() {
        // With nothing selected yet, for example when the mode is restored at start, a hint toast
        // explains how to select.
        if (viewModel.selectedItems.size == 0) {
            ToastCreator.showToast(resources, R.string.filelist_select_help)
        }
        menu.showDoneButton()
        (requireActivity() as TabsActivity).hideBottomNavigationBar()
        bottomActionBar?.showAnimated()
        bottomActionBar.setup()
        fabComponent.hideActionMenu()
        adapter.setIsInSelectionMode(true)
    }

    private fun onSelectionToolModeDisabled() {
        ToastCreator.clear()
        // Clearing happens before the bars change, so rows redraw unselected as the action bar
        // hides.
        deselectAll()
        menu.hideDoneButton()
        MetricsEventHandler.trackUserActionFileList("done_button_clicked")
        (requireActivity() as TabsActivity).showBottomNavigationBar()
        bottomActionBar?.hideAnimated()
        fabComponent.showActionMenu()
        adapter.setIsInSelectionMode(false)
    }

    protected fun setSelectionToolModeEnabled(enabled: Boolean) {
        // The flag is set before the UI switch because the enable and disable paths read the view
        // model.
        viewModel.isInSelectionMode = enabled

        if (enabled) {
            onSelectionToolModeEnabled()
        } else {
            onSelectionToolModeDisabled()
        }
    }

    private fun showErrorDialogIfNecessary(model: T): Boolean {
        val title: String?
        val message: String?

        if (!isNameValidForModel(model)) {
            viewModel.selectedItems.remove(model)
            title = getString(R.string.dialog_invalid_name)
            message = getString(R.string.filelist_unsuported_characters_dialog_message) + " " +
                    getString(R.string.save_illegal_char_message)
        } else if (!isFileTypeSupportedForModel(model)) {
            title = getString(R.string.warning)
            message = getString(R.string.filelist_cannot_view_google_drive_specific_files)
        } else if (isNameDuplicateForModel(model)) {
            title = getString(R.string.warning)
            message = getString(R.string.filelist_more_than_one_file_folder_same_name_google_drive)
        } else {
            title = null
            message = null
        }

        // A non-null title means one of the checks failed, so a dialog is shown and true tells the
        // caller not to open the item.
        if (title != null) {
            DialogUtils.showConfirmationDialog(childFragmentManager, true, title, message, null)
            return true
        }

        return false
    }

    private fun toggleItemSelected(model: T) {
        val selectedItems = viewModel
            .selectedItems

        // Items match by name, not by identity. Tapping an item whose name is already selected
        // removes that entry; otherwise the model is added and the selection is tracked.
        selectedItems.firstOrNull { getNameForModel(it) == getNameForModel(model) }?.let {
            selectedItems.remove(it)
        } ?: run {
            MetricsEventHandler.trackUserActionFileList("document_selected")
            selectedItems.add(model)
        }

        adapter.setSelectedItems(selectedItems)
    }

    private fun setupBottomActionBar() {
        bottomActionBar.listener = this
        // Restores the selection-mode UI on start when the view model still holds selection mode,
        // for example after rotation.
        if (viewModel.isInSelectionMode) {
            onSelectionToolModeEnabled()
        }
    }

    private fun setupBreadcrumbsBar() {
        findViewById<BreadcrumbBar>(R.id.breadcrumbs).apply {
            setPathParser(getBreadcrumbBarPathParser())
            setIconProvider(StorageIconsProvider())
        }
    }

    private fun setupSwipeToRefresh() {
        swipeRefreshLayout.setOnRefreshListener { onSwipeToRefresh() }
    }

    private fun switchViewMode() {
        // Flips between grid and list, then rebuilds the recycler view and the button icon.
        viewModel.viewMode = if (viewModel.viewMode == ViewMode.GRID) {
            ViewMode.LIST
        } else {
            ViewMode.GRID
        }

        setupRecyclerView(requireContext())
        setupViewModeButton()
    }

    private fun setupViewModeButton() {
        // The flag is true in grid mode, so grid shows the list icon and list shows the grid icon.
        val isListViewMode = viewModel.viewMode == ViewMode.GRID
        val iconRes = if (isListViewMode) {
            R.drawable.ic_list_wrapper
        } else {
            R.drawable.ic_grid_wrapper
        }

        findViewById<Button>(R.id.viewModeButton).apply {
            background = ResourcesCompat.getDrawable(requireContext().resources, iconRes, null)
        }
    }

    protected fun setDisplayMode(newDisplayMode: Int) {
        when (newDisplayMode) {
            // Each mode sets the list, empty view and progress bar visibility in that argument
            // order; the empty-view modes first choose which message the empty layout shows.
            MODE_PROGRESS -> changeDisplayModeVisibilities(View.INVISIBLE, View.INVISIBLE, View.VISIBLE)
            MODE_FILELIST -> {
                changeDisplayModeVisibilities(View.VISIBLE, View.INVISIBLE, View.INVISIBLE)
                // Entering list mode also redraws the whole data set with the layout animation.
                changeDataSetAnimated()
            }
            MODE_OFFLINE -> {
                getEmptyView().setOfflineMode(R.string.filelist_empty_list_folder)
                changeDisplayModeVisibilities(View.INVISIBLE, View.VISIBLE, View.INVISIBLE)
            }
            MODE_EMPTY_FILTER -> {
                getEmptyView().setEmptyFolderMode(R.string.filelist_empty_filtered_list)
                changeDisplayModeVisibilities(View.INVISIBLE, View.VISIBLE, View.INVISIBLE)
            }
            MODE_EMPTY_LIST -> {
                getEmptyView().setEmptyFolderMode(R.string.filelist_empty_list_folder)
                changeDisplayModeVisibilities(View.INVISIBLE, View.VISIBLE, View.INVISIBLE)
            }
            MODE_ERROR -> {
                getEmptyView().setEmptyFolderMode(R.string.filelist_empty_comm_error)
                changeDisplayModeVisibilities(View.INVISIBLE, View.VISIBLE, View.INVISIBLE)
            }
        }
    }

    private fun changeDisplayModeVisibilities(
        newFileListVisibility: Int,
        newEmptyViewVisibility: Int,
        newProgressBarVisibility: Int
    ) {
        val rv = recyclerView
        val progressBar = findViewById<ViewGroup>(R.id.progressBar)

        // Visibility is written only when it changes, which avoids needless relayouts on repeated
        // calls.
        if (rv.visibility != newFileListVisibility) {
            rv.visibility = newFileListVisibility
        }

        if (getEmptyView().visibility != newEmptyViewVisibility) {
            getEmptyView().visibility = newEmptyViewVisibility
        }
        if (progressBar.visibility != newProgressBarVisibility) {
            progressBar.visibility = newProgressBarVisibility
        }
    }

    protected fun refreshDisplayMode(isRefreshing: Boolean) {
        val size = getCurrentFolderSize()

        // The first match wins. For example, not refreshing, offline and 0 items gives
        // MODE_OFFLINE. Online with 5 items and a filter that matched nothing gives
        // MODE_EMPTY_FILTER. Online with 5 items and no empty filter gives MODE_FILELIST.
        val displayMode = when {
            isRefreshing -> MODE_PROGRESS
            !MiscUtils.isNetworkAvailable() && size == 0 -> MODE_OFFLINE
            adapter.isFilterEmpty && !isRefreshing -> MODE_EMPTY_FILTER
            size > 0 -> MODE_FILELIST
            else -> MODE_EMPTY_LIST
        }

        setDisplayMode(displayMode)
    }

    protected fun refreshDisplayMode() {
        refreshDisplayMode(viewModel.getIsRefreshing())
    }

    protected fun changeDataSetAnimated() {
        adapter.notifyDataSetChanged()
        recyclerView.scheduleLayoutAnimation()
    }

    protected fun performSearch() {
        searchView.getQueryOrNull()?.let {
            // Filtering is asynchronous, so the display mode is refreshed in the completion
            // callback once the filtered count is known.
            adapter.filter.filter(it) { refreshDisplayMode() }
        }
    }

    /**
     * Subscribes to the refresh listener triggered when jobs complete.
     * It compresses many refresh requests that take place during a short amount of time
     * into a single refresh request, sent to downstream.
     */
    private fun subscribeToRefreshOnJobCompletedListener() {
        // Every onRefresh pushes an item; LATEST keeps only the newest one under backpressure.
        // With a 100 ms debounce, three completions 30 ms apart trigger one refresh 100 ms after
        // the last, on the main thread.
        val refreshOnDownloadCompletedObservable = Observable
            .create<Any>({ emitter ->
                refreshListener = object : RefreshListener {
                    override fun onRefresh() {
                        emitter.onNext(Any())
                    }
                }
            }, Emitter.BackpressureMode.LATEST)
            .debounce(100L, TimeUnit.MILLISECONDS)
            .observeOn(AndroidSchedulers.mainThread())

        refreshOnJobCompletedSubscription = refreshOnDownloadCompletedObservable
            .subscribe({
                // The scroll position is saved before reloading so the refreshed folder keeps the
                // user's place.
                saveCurrentDirectoryState()
                viewModel.refreshCurrentFolder()
            })
    }

    private fun saveCurrentDirectoryState() {
        // Nothing is stored when there is no layout manager or it returns no state.
        recyclerView.layoutManager?.onSaveInstanceState()?.let {
            viewModel.addCurrentDirectoryState(it)
        }
    }

    private fun deselectAll() {
        // The adapter's selection is cleared first, then each model still held by the view model
        // is redrawn, and only then is the view model's selection cleared. If this order is
        // reversed, nothing gets notified.
        adapter.setSelectedItems(listOf<T>())
        viewModel.selectedItems.forEach(adapter::notifyItemChangedForModel)
        viewModel.deselectAll()
    }

    private fun showStartJobDialog(it: Int) {
        val args = Bundle().apply {
            putString("CURRENT_FOLDER", viewModel.currentFolder)
            putString("CURRENT_DIALOG", "PhotogrammetryFolderDialog")
            // The dialog gets the current folder, a dialog tag and the image count checked in
            // showPhotogrammetryFolderDialog.
            putInt("SelectedFilesCount", it)
        }
        dialogDisplayer.showPhotogrammetryDialog(args)
    }

    private fun getSelectedImagesCountFlowable(): Flowable<Int> {
        return viewModel.getImagesFromSelectedItems().map { it.size }
    }

    private fun subscribeForData() {
        viewModel.uploadController.onFileUploadedEvent.observe(this, Observer {
            // Each event is consumed at most once, so one that was already handled before a
            // re-subscribe is not handled again.
            it.getContentIfNotHandled()?.let { file ->
                onFileUploaded(file)
            }
        })

        viewModel.filesUiAction.observe(this, Observer {
            it.getContentIfNotHandled()?.let { action ->
                if (action is FilesUiAction.ShowSubmittedForDeleteToast<*>) {
                    @Suppress("UNCHECKED_CAST")
                    val isFolder = isModelDirectory(action.deletedModel as T)
                    ToastCreator.updateDeletedFilesCount(resources, isFolder)
                }
            }
        })
    }

    override fun showProgressSpinner() {
        ProgressSpinnerUtil.showProgressSpinner(childFragmentManager, resources)
    }

    override fun hideProgressSpinner() {
        ProgressSpinnerUtil.hideProgressSpinner(childFragmentManager)
    }

    override fun clearBlockedState() {
        viewModel.filesLocked = false
        hideProgressSpinner()
    }

    override fun clearPendingSyncItems() {
        viewModel.pendingSyncItems.clear()
    }

    override fun showToastFilesAlreadySynced() {
        ToastCreator.showToast(resources, R.string.toast_files_already_synced)
    }

    override fun neutralDownloadsButton(dialog: DialogInterface?, args: Bundle?) {
        cancelDownloads()
    }

    override fun getViewToBeAddedDownload(args: Bundle): View {
        // A missing "DOWNLOAD_ITEMS" entry yields an empty list, so the dialog still inflates with
        // no rows.
        val items = args.getParcelableArrayList<DownloadProgress>("DOWNLOAD_ITEMS") ?: arrayListOf()

        val dialogView = requireActivity().layoutInflater.inflate(R.layout.downloads_dialog, null)
        val downloadsRecyclerView = dialogView.findViewById<RecyclerView>(R.id.downloads_list)
        downloadsRecyclerView.layoutManager = LinearLayoutManager(requireContext())

        val arrayAdapter = DownloadsRecyclerViewAdapter(requireContext(), items)
        downloadsRecyclerView.adapter = arrayAdapter

        return dialogView
    }

    override fun getPendingItems(): List<PendingSyncItem> {
        // Returns a copy, so callers cannot change the view model's list through it.
        return viewModel.pendingSyncItems.toList()
    }

    override fun positiveDeleteButton(dialog: DialogInterface, args: Bundle) {
        // Online, the spinner is hidden and the delete is confirmed; offline, only the internet
        // dialog shows. In both cases metrics are tracked by storage type and selection mode ends.
        if (MiscUtils.isNetworkAvailable()) {
            hideProgressSpinner()
            ToastCreator.clear() // clear any information toast, because this action generates a toast saying it was deleted
            viewModel.onDeleteConfirmation()
        } else {
            dialogDisplayer.showInternetDialog()
        }

        MetricsTracker.trackDeleteMetrics(viewModel.selectedItems.map { getStorageTypeForModel(it) })

        disableSelectionMode()
    }

    override fun negativeDeleteButton(dialog: DialogInterface, args: Bundle) {
        MetricsEventHandler.trackUserActionFileList("delete_dialog_cancel_clicked")
        deselectIfNeeded(args)
    }

    override fun positiveProcessPdfButton(dialog: DialogInterface, args: Bundle) {
        // The job starts only when online, and the spinner stays up until a jobs-submission
        // callback hides it.
        if (NetworkState.isOnline()) {
            viewModel.startExportPdfJob()
            showProgressSpinner()
        } else {
            dialogDisplayer.showInternetDialog()
        }
        deselectIfNeeded(args)
    }

    override fun negativeProcessPdfButton(dialog: DialogInterface, args: Bundle) {
        deselectIfNeeded(args)
    }

    override fun positiveGenerate3dButton(dialog: DialogInterface?, args: Bundle?) {
        if (NetworkState.isOnline()) {
            viewModel.startDistillJob()
            showProgressSpinner()
        } else {
            dialogDisplayer.showInternetDialog()
        }
        // The 3D dialog callbacks pass nullable args, but a Bundle is required here.
        deselectIfNeeded(args!!)
    }

    override fun negativeGenerate3dButton(dialog: DialogInterface?, args: Bundle?) {
        deselectIfNeeded(args!!)
    }

    override fun positiveVssNotEnabledButton(dialog: DialogInterface, args: Bundle) {
        if (NetworkState.isOnline()) {
            // Opens the service-selection page in the in-app web activity, passing the URL under
            // "url_to_load".
            val intent = Intent(requireActivity(), BaseWebActivity::class.java).apply {
                putExtra(
                    "url_to_load",
                    getString(R.string.service_select_url)
                )
            }
            startActivity(intent)
        } else {
            dialogDisplayer.showInternetDialog()
        }
        deselectIfNeeded(args)
    }

    override fun negativeVssNotEnabledButton(dialog: DialogInterface?, args: Bundle) {
        deselectIfNeeded(args)
    }

    protected fun deselectIfNeeded(args: Bundle) {
        // Instruction 1 comes from context-menu actions on one item, so the temporary selection is
        // cleared. Other values keep the current selection.
        if (args.getInt("DialogDismissSelection") == 1) {
            deselectAll()
        }
    }

    protected fun disableSelectionMode() {
        if (viewModel.isInSelectionMode) {
            setSelectionToolModeEnabled(false)
        }
    }

    override fun onJobsSubmissionCompleted(jobType: JobsManager.JobType, submittedJobsCount: Int) {
        // Each submission outcome clears isSubmittingJobs, so onResume does not poll again, and
        // hides the spinner.
        viewModel.isSubmittingJobs = false
        hideProgressSpinner()
        ToastCreator.showJobsSubmittedToast(resources, submittedJobsCount)
    }

    override fun onJobsSubmissionFailed(failedJobsNames: MutableList<String>) {
        viewModel.isSubmittingJobs = false

        val string = StringBuilder()
        // Names are joined one per line and then trimmed of trailing whitespace. For example,
        // ["a.jpg","b.jpg"] becomes "a.jpg\nb.jpg" in the formatted message.
        for (fileName in failedJobsNames) {
            string.append(fileName + "\n")
        }

        DialogUtils.showConfirmationDialog(
            childFragmentManager,
            true,
            getString(R.string.filelist_job_failure_dialog_title),
            String.format(getString(R.string.filelist_job_failure_dialog_message), string.toString().trim { it <= ' ' }),
            null
        )

        hideProgressSpinner()
    }

    override fun onJobsSubmissionUnexpectedError(jobType: JobsManager.JobType, message: String) {
        viewModel.isSubmittingJobs = false
        // Only the "not_enough_photos" message gets a dialog; any other message just hides the
        // spinner.
        if (message == "not_enough_photos") {
            dialogDisplayer.showInvalidPhotogrammetryJobDialog()
        }
        hideProgressSpinner()
    }

    override fun onLatestRunningJobsLoaded(latestRunningJobs: List<Job>) {
        changeDataSetAnimated()
    }

    override fun onJobUpdate(jobEvent: JobEventData) {
        val job = viewModel.jobsManager.getJobForID(jobEvent.id)
        // Progress updates redraw only file rows in the current folder. Directory jobs are skipped
        // here but still handled on completion.
        if (viewModel.isJobInCurrentFolder(job)
            && job.fileVersion.fileType != "DIR"
        ) {
            adapter.notifyItemForJob(job)
        }
    }

    override fun onJobCompleted(jobEvent: JobEventData) {
        val job = viewModel.jobsManager.getJobForID(jobEvent.id)
        if (viewModel.isJobInCurrentFolder(job)) {
            // Completion redraws the row and also requests a folder reload through the debounced
            // listener, so several jobs that finish together cause one refresh.
            adapter.notifyItemForJob(job)
            refreshListener.onRefresh()
        }
    }

    override fun switchToOnline() {
        NomadLogger.logInfo("FileListFragment",
            "onConnectivityGained, FLF:$this")

        MetricsEventHandler.trackUserActionFileList("internet_back_online")

        // Guests skip the login request. For other sessions, success restarts notifications, and
        // failure shows the connection dialog whose positive button signs out.
        if (Session.type !== Session.Type.GUEST) {
            subscribeToUserAndSessionCookiesRequest()
        }
    }

    override fun switchToOffline() {
        NomadLogger.logInfo("FileListFragment",
            "onConnectivityLost, FLF:$this")

        MetricsEventHandler.trackUserActionFileList("internet_went_offline")
    }

    override fun positiveConnectionProblemButton(dialog: DialogInterface?, args: Bundle?) {
        signOut(requireActivity())
    }

    /**
     * Display-mode ids used by setDisplayMode and refreshDisplayMode.
     */
    companion object {
        const val MODE_PROGRESS = 0
        const val MODE_FILELIST = 1
        const val MODE_OFFLINE = 2
        const val MODE_EMPTY_FILTER = 3
        const val MODE_EMPTY_LIST = 4
        const val MODE_ERROR = 5
    }
}
