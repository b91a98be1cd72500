/*
 * Shows the list of files shared with or by the user inside a RecyclerView, and routes every user
 * action on those files through SharedViewModel. The fragment wires its views each time it resumes
 * and unwinds them on pause. It observes the view model's LiveData streams to redraw the list,
 * switch between loading, empty and offline layouts, open downloaded files and report job results.
 * Item taps, context-menu actions and dialog buttons all pass the file path through a Bundle under
 * SELECTED_MODEL_PATH_KEY, and the confirming dialog callback hands that path back to the view
 * model. Sharing opens a dialog fragment on tablets and a separate activity on phones.
 */
package net.bririvex.nomad.shared

import bririvex.net.filedownloader.DownloadProgress
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.os.Bundle
import android.os.IBinder
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.ProgressBar
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.ar.core.ArCoreApk
import net.bririvex.architecture.events.Event
import net.bririvex.genericutils.getFirstPathComponent
import net.bririvex.genericutils.removeLastPathComponent
import net.bririvex.nomad.BaseWebActivity
import net.bririvex.nomad.R
import net.bririvex.nomad.VgxViewerChoosingActivity
import net.bririvex.nomad.data.FileManager
import net.bririvex.nomad.data.PreferencesConstants
import net.bririvex.nomad.data.api.retrofit.models.FolderAsset
import net.bririvex.nomad.data.dialogs.DialogDelegate
import net.bririvex.nomad.data.dialogs.FileListDialogInteractor
import net.bririvex.nomad.data.jobs.JobIncomingEvent
import net.bririvex.nomad.data.jobs.JobsManager
import net.bririvex.nomad.data.metrics.MetricsEventHandler
import net.bririvex.nomad.filelist.FileActionIntentComposer
import net.bririvex.nomad.filelist.FileListToolbar
import net.bririvex.nomad.filelist.FileListToolbarController
import net.bririvex.nomad.filelist.FileViewIntentData
import net.bririvex.nomad.filelist.OnToolbarActionListener
import net.bririvex.nomad.filelist.SpacesItemDecoration
import net.bririvex.nomad.main.OnFragmentViewInteractionListener
import net.bririvex.nomad.main.TabsActivity
import net.bririvex.nomad.main.ViewMode
import net.bririvex.nomad.session.Session
import net.bririvex.nomad.share.FileAssetWrapper
import net.bririvex.nomad.share.ShareFragment
import net.bririvex.nomad.share.ShareWrapperActivity
import net.bririvex.nomad.shared.data.DataState
import net.bririvex.nomad.shared.data.FetchingData
import net.bririvex.nomad.shared.data.FetchingNextBatch
import net.bririvex.nomad.shared.data.LoadedRoot
import net.bririvex.nomad.shared.data.OfflineMode
import net.bririvex.nomad.shared.ui.OnSharedItemViewClickListener
import net.bririvex.nomad.shared.ui.SharedListAdapter
import net.bririvex.nomad.shared.ui.UISharedModel
import net.bririvex.nomad.shared.ui.breadcrumbs.SharedListPathParser
import net.bririvex.nomad.shared.ui.breadcrumbs.StorageIconsProvider
import net.bririvex.nomad.shared.ui.showGenerate3dModelDialog
import net.bririvex.nomad.shared.ui.showGeneratePdfDialog
import net.bririvex.nomad.shared.ui.showVssNotEnabledDialog
import net.bririvex.nomad.shared.ui.showDeleteFileDialog
import net.bririvex.nomad.shared.ui.showInvalidPhotogrammetryJobDialog
import net.bririvex.nomad.shared.ui.show3DFileNotGeneratedDialog
import net.bririvex.nomad.shared.ui.showPhotogrammetryDialog
import net.bririvex.utils.MiscUtils
import net.bririvex.utils.NomadConstants.MAX_PHOTOGRAMMETRY_IMAGES
import net.bririvex.utils.NomadConstants.MIN_PHOTOGRAMMETRY_IMAGES
import net.bririvex.utils.Paths
import net.bririvex.utils.ToastCreator
import net.bririvex.utils.recyclerview.RecyclerViewUtils
import net.bririvex.vwdialogmanager.DialogUtils
import net.bririvex.widget.dialog.DialogInterfaces
import net.bririvex.widget.dialog.download.DownloadsRecyclerViewAdapter
import net.bririvex.widgets.BreadcrumbBar
import net.bririvex.widgets.emptylayout.EmptyLayout

/**
 * Acts as the listener for the toolbar, the list items, the shared-fragment dialogs, the file-list
 * dialogs, the share web view and the hosting tabs activity, so callbacks from all of them land in
 * this one class.
 */
class SharedFragment : Fragment(), OnToolbarActionListener, OnSharedItemViewClickListener,
    DialogInterfaces.ISharedFragmentDialogs,
    FileListDialogInteractor, ShareFragment.OnWebViewInteractionListener, TabsActivity.ActivityActionsListener {
    /**
     * Scoped to this fragment, so the same SharedViewModel survives pause and resume and keeps the
     * scroll state, locks and data between them.
     */
    private val viewModel: SharedViewModel by lazy { ViewModelProviders.of(this).get(SharedViewModel::class.java) }
    /**
     * Created lazily once per fragment instance and reattached to the RecyclerView each time
     * setupRecyclerView runs, because onStop detaches it.
     */
    private val recyclerViewAdapter: SharedListAdapter by lazy { initAdapter() }
    /**
     * Rebuilt on every onResume and unsubscribed on every onPause, so it only receives dialog
     * events while the fragment is in the foreground.
     */
    private lateinit var dialogDelegate: DialogDelegate
    /**
     * Assigned in setupSupportActionBar during onResume; onPause reads it, so onPause must not run
     * before the first onResume.
     */
    private lateinit var toolbarController: FileListToolbarController
    /**
     * Must be set through setInteractionListener before the user can open a folder or pick a
     * storage location, because those callbacks use it without a check.
     */
    private lateinit var viewInteractionListener: OnFragmentViewInteractionListener
    internal fun setInteractionListener(listener: OnFragmentViewInteractionListener) {
        this.viewInteractionListener = listener
    }

    /**
     * Lets the hosting screen tell the view model that this fragment was shown again without being
     * recreated.
     */
    fun onFragmentReattached() {
        viewModel.onFragmentReattached()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_shared, container, false)
    }

    /**
     * Setup order matters: the toolbar controller and dialog delegate are created here and used
     * later by onPause. setupViewMode attaches the adapter and layout manager before
     * subscribeForData starts pushing data into the adapter.
     */
    override fun onResume() {
        super.onResume()
        setupSupportActionBar()
        setupBreadcrumbsBar()
        initializeDialogDelegate()
        setupSwipeToRefresh()
        setupViewMode()
        subscribeForData()
        viewModel.onViewActive()
        // The download controller is rebound to the current childFragmentManager, which can change
        // when the fragment is recreated.
        viewModel.reinitDownloadController(childFragmentManager)
    }

    /**
     * Mirrors onResume: the breadcrumbs, toolbar, dialog subscription and observers are torn down
     * so the next onResume can build them again without duplicates.
     */
    override fun onPause() {
        super.onPause()
        requireView().findViewById<BreadcrumbBar>(R.id.breadcrumbs).clear()
        toolbarController.cleanupToolbar(isDetached)
        dialogDelegate.unsubscribe()
        removeObservers()
        val layoutManager: RecyclerView.LayoutManager? = getRecyclerView().layoutManager
        // The scroll state is handed to the view model only as a value, and the first argument is
        // false when the activity is finishing, so the view model can tell a temporary pause from
        // leaving the screen.
        viewModel.onViewInactive(!requireActivity().isFinishing, layoutManager?.onSaveInstanceState())
    }

    override fun onStop() {
        super.onStop()
        // Detaches the adapter from the RecyclerView while stopped; setupViewMode in the next
        // onResume reattaches it.
        getRecyclerView().adapter = null
    }

    /**
     * Only results from ShareWrapperActivity, which showShareActivity starts on phones, are
     * handled; any other request code is ignored here.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == ShareWrapperActivity.shareActivityCode) {
            viewModel.onFileSharingModified()
        }
    }

    /**
     * The four storage shortcuts do not navigate here; they forward to the hosting screen through
     * viewInteractionListener.
     */
    override fun showRootFolder() {
        viewInteractionListener.onHomeClicked()
    }

    override fun showDropboxFolder() {
        viewInteractionListener.onDropboxClicked()
    }

    override fun showGoogleDriveFolder() {
        viewInteractionListener.onGoogleDriveClicked()
    }

    override fun showSharedWithMeFolder() {
        viewInteractionListener.onSharedWithMeClicked()
    }

    /**
     * filesLocked ignores a second tap while the first is still being handled. Folder taps leave
     * the lock to the view model. onFileClicked clears it itself when it shows the 3D dialog or
     * opens a local file, but keeps it set while a download runs.
     */
    override fun onItemClicked(model: UISharedModel, itemPosition: Int) {
        if (viewModel.filesLocked) return

        viewModel.filesLocked = true

        if (model.isFolder) {
            viewModel.openFolder(model.path, itemPosition) { asset: FolderAsset ->
                viewInteractionListener.onFolderOpen(asset)
            }
        } else {
            onFileClicked(model, itemPosition)
        }
    }

    /**
     * Multi-select is not offered on this screen, so a long press only shows a toast.
     */
    override fun onItemLongClicked() {
        ToastCreator.showToast(resources, R.string.select_not_available_shared)
    }

    /**
     * The path travels in the dialog bundle and comes back in positiveGenerate3dButton, which
     * starts the DISTILL job; the 1 passed to the metrics call counts a single selected item.
     */
    override fun generate3dModelForSelectedItem(model: UISharedModel) {
        val sharedScreenMetricsHandler = SharedScreenMetricsHandler()
        sharedScreenMetricsHandler.trackGenerate3dModel(1)
        val dialogBundle = Bundle()
        dialogBundle.putString(SELECTED_MODEL_PATH_KEY, model.path)
        showGenerate3dModelDialog(childFragmentManager, requireContext().resources, dialogBundle)
    }

    /**
     * Users without the isVss flag get the not-enabled dialog, whose positive button opens the
     * service selection page; others get the PDF dialog, whose positive button starts EXPORT_PDF.
     */
    override fun processSelectedItem(model: UISharedModel) {
        val sharedScreenMetricsHandler = SharedScreenMetricsHandler()
        sharedScreenMetricsHandler.trackProcessButtonClicked(1)
        val user = Session.requireUser()
        if (!user.isVss) {
            showVssNotEnabledDialog(childFragmentManager, requireContext().resources)
        } else {
            val dialogBundle = Bundle()
            dialogBundle.putString(SELECTED_MODEL_PATH_KEY, model.path)
            showGeneratePdfDialog(childFragmentManager, requireContext().resources, dialogBundle)
        }
    }

    /**
     * A file that still needs 3D processing cannot be downloaded directly; the user is offered the
     * processing dialog instead. The last argument is false here, while the tap path in
     * onFileClicked passes true.
     */
    override fun downloadSelectedItem(model: UISharedModel) {
        if (viewModel.mustProcess3D(model)) {
            show3DFileNotGeneratedDialog(model.path, childFragmentManager, requireContext().resources)
        } else {
            viewModel.downloadFileWithPath(
                model.path, requireContext(),
                childFragmentManager, false
            )
        }
    }

    /**
     * Both share entry points go through shareFile and differ only in the dialog type string and
     * the link flag sent to metrics.
     */
    override fun shareSelectedItem(model: UISharedModel) {
        shareFile(model, "SHARE_DIALOG")
        val sharedScreenMetricsHandler = SharedScreenMetricsHandler()
        sharedScreenMetricsHandler.trackShare(1, false)
    }

    override fun shareLinkForSelectedItem(model: UISharedModel) {
        shareFile(model, "SHARE_LINK_DIALOG")
        val sharedScreenMetricsHandler = SharedScreenMetricsHandler()
        sharedScreenMetricsHandler.trackShare(1, true)
    }

    /**
     * The path is stored in the bundle so positiveDeleteButton can delete the same file after the
     * user confirms.
     */
    override fun deleteSelectedItem(model: UISharedModel) {
        MetricsEventHandler.trackUserActionFileList("delete_clicked_from_context_menu")
        val dialogBundle = Bundle()
        dialogBundle.putString(SELECTED_MODEL_PATH_KEY, model.path)
        showDeleteFileDialog(childFragmentManager, requireContext().resources, dialogBundle)
    }

    /**
     * The folder's image count is fetched asynchronously, and handleJobStart runs once the count
     * arrives; errors are only printed.
     */
    override fun photogrammetrySelectedItem(model: UISharedModel) {
        val user = Session.requireUser()
        if (!user.isVss) {
            showVssNotEnabledDialog(childFragmentManager, requireContext().resources)
        } else {
            viewModel.getImagesInFolderCount(model)
                .subscribe({ count -> handleJobStart(count, model) }, Throwable::printStackTrace)
        }
    }

    /**
     * Both limits are inclusive: a count equal to MIN_PHOTOGRAMMETRY_IMAGES or
     * MAX_PHOTOGRAMMETRY_IMAGES is accepted, while one image fewer or more shows the invalid-job
     * dialog.
     */
    private fun handleJobStart(imagesCount: Int, uiSharedModel: UISharedModel) {
        if (imagesCount < MIN_PHOTOGRAMMETRY_IMAGES || imagesCount > MAX_PHOTOGRAMMETRY_IMAGES) {
            showInvalidPhotogrammetryJobDialog(childFragmentManager, requireContext().resources)
        } else {
            showPhotogrammetryDialog(uiSharedModel.path, imagesCount)
        }
    }

    /**
     * The can* checks decide which context-menu actions the item offers, and each one asks the
     * view model; canShareLink uses the same rule as canShare.
     */
    override fun canGenerate3dModel(model: UISharedModel): Boolean {
        return viewModel.canProcess3D(model)
    }

    override fun canProcessPdf(model: UISharedModel): Boolean {
        return viewModel.canProcessPdf(model)
    }

    override fun canDownload(model: UISharedModel): Boolean {
        return viewModel.canDownload(model)
    }

    override fun canShare(model: UISharedModel): Boolean {
        return viewModel.canShare(model)
    }

    override fun canShareLink(model: UISharedModel): Boolean {
        return viewModel.canShare(model)
    }

    override fun canDelete(model: UISharedModel): Boolean {
        return viewModel.canDelete(model)
    }

    /**
     * A bundle without the path does nothing, so no job is started for an unknown file.
     */
    override fun positiveGenerate3dButton(dialog: DialogInterface?, listenerArgs: Bundle) {
        val selectedModelPath = listenerArgs.getString(SELECTED_MODEL_PATH_KEY)
        if (selectedModelPath != null) {
            viewModel.startJob(JobsManager.JobType.DISTILL, selectedModelPath)
        }
    }

    override fun positiveProcessPdfButton(dialog: DialogInterface?, listenerArgs: Bundle?) {
        if (listenerArgs != null) {
            val selectedModelPath = listenerArgs.getString(SELECTED_MODEL_PATH_KEY)
            if (selectedModelPath != null) {
                viewModel.startJob(JobsManager.JobType.EXPORT_PDF, selectedModelPath)
            }
        }
    }

    /**
     * After the view model deletes the file, metrics record only the first component of the
     * deleted path.
     */
    override fun positiveDeleteButton(dialog: DialogInterface?, args: Bundle?) {
        if (args != null) {
            val selectedModelPath = args.getString(SELECTED_MODEL_PATH_KEY)
            if (selectedModelPath != null) {
                viewModel.deleteFileWithPath(selectedModelPath)
                val firstPathComponent: String =
                    getFirstPathComponent(selectedModelPath)
                val sharedScreenMetricsHandler = SharedScreenMetricsHandler()
                sharedScreenMetricsHandler.trackDeleteMetrics(listOf(firstPathComponent))
            }
        }
    }

    override fun negativeDeleteButton(dialog: DialogInterface?, listenerArgs: Bundle?) {
        val sharedScreenMetricsHandler = SharedScreenMetricsHandler()
        sharedScreenMetricsHandler.trackDeleteCancelled()
    }

    /**
     * Opens the service selection page in BaseWebActivity, passing the URL from resources under
     * the "url_to_load" extra.
     */
    override fun positiveVssNotEnabledButton(dialog: DialogInterface?, listenerArgs: Bundle?) {
        val serviceSelectIntent = Intent(requireActivity(), BaseWebActivity::class.java)
        val serviceSelectUrl = getString(R.string.service_select_url)
        serviceSelectIntent.putExtra("url_to_load", serviceSelectUrl)
        startActivity(serviceSelectIntent)
    }

    override fun negativeGenerate3dButton(dialog: DialogInterface?, listenerArgs: Bundle?) {}
    override fun negativeProcessPdfButton(dialog: DialogInterface?, listenerArgs: Bundle?) {}
    override fun negativeVssNotEnabledButton(dialog: DialogInterface?, listenerArgs: Bundle?) {}
    /**
     * The neutral button on the downloads dialog cancels all running downloads through the view
     * model.
     */
    override fun neutralDownloadsButton(dialog: DialogInterface?, listenerArgs: Bundle?) {
        val sharedScreenMetricsHandler = SharedScreenMetricsHandler()
        sharedScreenMetricsHandler.trackDownloadCancelled()
        viewModel.cancelDownloads()
    }

    /**
     * Builds the body of the downloads dialog from the DownloadProgress list in the bundle; a
     * missing list becomes an empty one, so the dialog opens with no rows instead of failing.
     */
    override fun getViewToBeAddedDownload(listenerArgs: Bundle?): View? {
        val downloadItems =
            listenerArgs?.getParcelableArrayList<DownloadProgress>("DOWNLOAD_ITEMS") ?: ArrayList()
        val dialogContentView =
            requireActivity().layoutInflater.inflate(R.layout.downloads_dialog, null)
        val downloadsListView = dialogContentView.findViewById<RecyclerView>(R.id.downloads_list)
        downloadsListView.layoutManager = LinearLayoutManager(requireContext())
        downloadsListView.adapter = DownloadsRecyclerViewAdapter(requireContext(), downloadItems)
        return dialogContentView
    }

    override fun createFolderDialogView(listenerArgs: Bundle): View? {
        return dialogDelegate.createFolderDialogView(listenerArgs)
    }

    override fun createFolderDialogShowListener(dialog: DialogInterface, listenerArgs: Bundle) {
        dialogDelegate.createFolderDialogShowListener(dialog, listenerArgs)
    }

    /**
     * The duplicate-name check for the create-folder dialog is answered by the FileManager
     * singleton, not the view model.
     */
    override fun folderExists(currentPath: String, nameToCheck: CharSequence): Boolean {
        return FileManager.getInstance().folderNameExists(currentPath, nameToCheck.toString())
    }

    override fun resetPhotogrammetry() {}

    /**
     * The path comes from the bundle that showPhotogrammetryDialog builds; the name is what the
     * user typed in that dialog.
     */
    override fun startPhotogrammetryJob(photogrammetryName: String, dialogArgs: Bundle) {
        val selectedModelPath = dialogArgs.getString(SELECTED_MODEL_PATH_KEY)
        if (selectedModelPath != null) {
            viewModel.startPhotogrammetryJob(selectedModelPath, photogrammetryName)
        }
    }

    override fun onNavigationDropdownVisibilityChanged(isVisible: Boolean) {

    }

    /**
     * Closing and confirming the share web view are handled the same way; the list is refreshed
     * only if something was actually shared.
     */
    override fun onWebViewCloseClick(sharedFiles: List<FileAssetWrapper>) {
        handleShareWithClosing(sharedFiles)
    }

    override fun onWebViewOkClick(sharedFiles: List<FileAssetWrapper>) {
        handleShareWithClosing(sharedFiles)
    }

    /**
     * A tap inside the share web view hides the soft keyboard for the given window.
     */
    override fun onWebViewClick(windowToken: IBinder) {
        val inputMethodManager = requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputMethodManager.hideSoftInputFromWindow(windowToken, 0)
    }

    /**
     * Back sends the whole task to the background rather than finishing the activity or popping
     * this fragment.
     */
    override fun onBackPressed() {
        requireActivity().moveTaskToBack(true)
    }

    /**
     * This dialog stores its path under "localFilePath", not under SELECTED_MODEL_PATH_KEY; if
     * that key is missing, no DISTILL job starts.
     */
    override fun positive3dFileNotGeneratedButton(dialog: DialogInterface?, listenerArgs: Bundle?) {
        if (listenerArgs != null) {
            val filePath = listenerArgs.getString("localFilePath")
            if (filePath != null) {
                viewModel.startJob(JobsManager.JobType.DISTILL, filePath)
            }
        }
    }

    /**
     * The saved list-or-grid preference picks the layout each time the fragment resumes.
     */
    private fun setupViewMode() {
        requireView().findViewById<Button>(R.id.viewModeButton).setOnClickListener { changeViewMode() }
        val viewMode = if (PreferencesConstants.getIsInListMode()) ViewMode.LIST else ViewMode.GRID
        setupRecyclerView(viewMode)
        setupViewModeButton(viewMode)
    }

    /**
     * The current scroll state goes to the view model before the layout manager is replaced;
     * setupRecyclerView restores from viewModel.recyclerViewState when it is not null. The
     * preference is flipped before the new layout is built.
     */
    private fun changeViewMode() {
        val layoutManager: RecyclerView.LayoutManager? = getRecyclerView().layoutManager
        viewModel.saveRecyclerViewState(layoutManager?.onSaveInstanceState())

        val viewMode =
            if (PreferencesConstants.getIsInListMode()) ViewMode.GRID else ViewMode.LIST
        PreferencesConstants.setIsInListMode(viewMode == ViewMode.LIST)
        setupRecyclerView(viewMode)
        setupViewModeButton(viewMode)
    }

    /**
     * Called on every resume: the breadcrumb bar gets a fresh parser and icon provider, and the
     * view model receives its taps. The path is reset here and onPause clears the bar.
     */
    private fun setupBreadcrumbsBar() {
        val breadcrumbBar: BreadcrumbBar = requireView().findViewById(R.id.breadcrumbs)
        breadcrumbBar.setPathParser(SharedListPathParser())
        breadcrumbBar.setIconProvider(StorageIconsProvider())
        breadcrumbBar.setListener(viewModel)
        breadcrumbBar.setPath("")
    }

    /**
     * The swipe spinner is turned off at once; loading progress is shown by the state-driven
     * progress bars in setupViews instead.
     */
    private fun setupSwipeToRefresh() {
        val swipeRefreshLayout: SwipeRefreshLayout = requireView().findViewById(R.id.swipeContainer)
        swipeRefreshLayout.setOnRefreshListener {
            viewModel.refresh()
            swipeRefreshLayout.isRefreshing = false
        }
    }

    /**
     * Each emission of modelsLiveData carries both the items and a DataState, so the adapter is
     * filled first and the visible layout is then chosen from the new size and state.
     */
    private fun subscribeForData() {
        viewModel.modelsLiveData.observe(this, Observer { model ->
            recyclerViewAdapter.setData(model.models)
            setupViews(recyclerViewAdapter.getDataSize(), model.state)
        })
        viewModel.onDownloadedFileReadyEvent.observe(this, Observer { uiSharedModel ->
            onFileClicked(uiSharedModel)
        })
        viewModel.onModelChangedEvent.observe(this, Observer { this.onModelChanged(it) })
        viewModel.onJobIncomingEvent.observe(this, Observer { this.onJobIncomingEvent(it) })
        // A requested position of 0 is skipped; only non-zero positions cause a smooth scroll.
        viewModel.shouldScrollToPositionEvent.observe(this, Observer { position ->
            if (position != 0) {
                getRecyclerView().smoothScrollToPosition(position)
            }
        })

        // The toast is shown only when contentIfNotHandled returns content, so an event that is
        // already handled shows nothing.
        viewModel.onCookiesRequestFailedEvent.observe(this, Observer {
            val event: Event<*> = it
            if (event.contentIfNotHandled != null) {
                ToastCreator.showToast(resources, R.string.filelist_empty_comm_error)
            }
        })
    }

    /**
     * Only the completed and error submission results produce a toast; other JobIncomingEvent
     * kinds are ignored here.
     */
    private fun onJobIncomingEvent(event: JobIncomingEvent) {
        if (event is JobIncomingEvent.JobSubmissionCompleted) {
            ToastCreator.showJobsSubmittedToast(resources, event.submittedJobsCount)
        } else if (event is JobIncomingEvent.JobSubmissionError) {
            ToastCreator.showToast(resources, R.string.filelist_job_failure_dialog_title)
        }
    }

    /**
     * Grid mode uses a column count that depends on the device type, list mode uses one column,
     * and each call replaces the decoration, adapter binding and layout manager.
     */
    private fun setupRecyclerView(viewMode: ViewMode) {
        val columns: Int = RecyclerViewUtils.calculateNumColumns(resources, resources.getBoolean(R.bool.is_tablet))

        val layoutManager = if (viewMode === ViewMode.GRID) {
            GridLayoutManager(requireActivity(), columns)
        } else {
            LinearLayoutManager(requireActivity())
        }

        addItemsDecoration(viewMode, layoutManager)

        with(getRecyclerView()) {
            adapter = recyclerViewAdapter
            setLayoutManager(layoutManager)
            addOnScrollListener(recyclerViewOnScrollListener)
            recyclerViewAdapter.setGrid(viewMode == ViewMode.GRID)
            changeDataSetAnimated()
            // The cast to LinearLayoutManager covers both modes because GridLayoutManager extends
            // it; a stored state returns the list to the earlier scroll position.
            if (viewModel.recyclerViewState != null) {
                (getLayoutManager() as LinearLayoutManager?)!!.onRestoreInstanceState(viewModel.recyclerViewState)
            }
        }

    }

    /**
     * Only one decoration should be in place at a time: the previous one is removed before the one
     * for the new mode is added.
     */
    private fun addItemsDecoration(viewMode: ViewMode, layoutManager: LinearLayoutManager?) {
        clearDecorations()

        val itemDecoration: RecyclerView.ItemDecoration = getListItemsDecoration(viewMode, layoutManager)
        getRecyclerView().addItemDecoration(itemDecoration)
    }

    private fun getListItemsDecoration(
        viewMode: ViewMode,
        layoutManager: LinearLayoutManager?
    ): RecyclerView.ItemDecoration {
        // Grid items get even spacing; list items get a themed divider drawn along the layout
        // manager's orientation, so list mode must pass a non-null layout manager.
        return if (viewMode === ViewMode.GRID) {
            val itemSpacing: Int = RecyclerViewUtils.getItemSpacing(resources)
            SpacesItemDecoration(itemSpacing)
        } else {
            val dividerItemDecoration =
                DividerItemDecoration(requireActivity(), layoutManager!!.orientation)
            dividerItemDecoration.setDrawable(resources.getDrawable(R.drawable.filelist_line_divider))
            dividerItemDecoration
        }
    }

    /**
     * The button shows the icon of the mode it switches to: grid mode shows the list icon and list
     * mode shows the grid icon.
     */
    private fun setupViewModeButton(viewMode: ViewMode) {
        val modeButton: Button = requireView().findViewById(R.id.viewModeButton)
        val drawableId: Int
        drawableId = if (viewMode === ViewMode.GRID) {
            R.drawable.ic_list_wrapper
        } else {
            R.drawable.ic_grid_wrapper
        }
        modeButton.background = resources.getDrawable(drawableId)
    }

    /**
     * One listener instance is kept in a field and forwards every scroll to the fragment's
     * onScrolled, which checks whether the end of the list was reached.
     */
    private val recyclerViewOnScrollListener: RecyclerView.OnScrollListener =
        object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                this@SharedFragment.onScrolled(recyclerView)
            }
        }

    /**
     * Removes only the last added decoration; with one decoration added per setup, the list is
     * left without decorations.
     */
    private fun clearDecorations() {
        val recyclerView: RecyclerView = getRecyclerView()
        val decorationsCount = recyclerView.itemDecorationCount

        if (decorationsCount > 0) {
            recyclerView.removeItemDecorationAt(decorationsCount - 1) // Remove the last decoration added...
        }
    }

    /**
     * Builds a new toolbar controller with the Shared toolbar config and this fragment as the
     * action listener, installs its toolbar as the support action bar and blanks the title.
     */
    private fun setupSupportActionBar() {
        toolbarController = FileListToolbarController(view, false)
        toolbarController.reInitToolbar(FileListToolbar.Shared(), false, this)

        val supportAppCompatActivity: AppCompatActivity = requireActivity() as AppCompatActivity
        supportAppCompatActivity.setSupportActionBar(toolbarController.toolbar)
        val actionBar: ActionBar? = supportAppCompatActivity.supportActionBar
        actionBar?.setTitle("")
    }

    /**
     * Rebinds all rows and replays the RecyclerView's layout animation, used after a mode switch
     * and after non-root data loads.
     */
    private fun changeDataSetAnimated() {
        recyclerViewAdapter.notifyDataSetChanged()
        getRecyclerView().scheduleLayoutAnimation()
    }

    /**
     * Sends the dialog the parent of the selected folder, prefixed with Paths.rootUserPrefix(), as
     * the current folder, along with the folder path and image count. startPhotogrammetryJob later
     * reads that path back.
     */
    private fun showPhotogrammetryDialog(folderPath: String, imagesCount: Int) {
        val dialogBundle = Bundle()
        dialogBundle.putString("CURRENT_FOLDER", Paths.rootUserPrefix() + removeLastPathComponent(folderPath))
        dialogBundle.putString(SELECTED_MODEL_PATH_KEY, folderPath)
        dialogBundle.putString("CURRENT_DIALOG", "PhotogrammetryFolderDialog")
        dialogBundle.putInt("SelectedFilesCount", imagesCount)
        showPhotogrammetryDialog(childFragmentManager, dialogBundle)
    }

    /**
     * The delegate needs the keyboard service, the inflater and resources to build the
     * create-folder dialog, and subscribing with this fragment routes its results here.
     */
    private fun initializeDialogDelegate() {
        val inputMethodManager: InputMethodManager =
            requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        dialogDelegate = DialogDelegate(inputMethodManager, getLayoutInflater(), resources)
        dialogDelegate.subscribe(this)
    }

    /**
     * The adapter learns the device type for its layouts and sends item clicks and long clicks
     * back to this fragment.
     */
    private fun initAdapter(): SharedListAdapter {
        return SharedListAdapter()
            .apply {
                setTablet(resources.getBoolean(R.bool.is_tablet))
                listener = this@SharedFragment
            }
    }

    /**
     * The last visible row is saved before the share UI takes over, so the list can return to it.
     * Tablets show the share page in place, while phones open a separate activity and wait for its
     * result.
     */
    private fun shareFile(model: UISharedModel, dialogType: String) {
        val jsonData = viewModel.composeJsonDataFromUiModel(model)
        val isTablet = resources.getBoolean(R.bool.is_tablet)
        val sharedWithDialogUrl = getString(R.string.web_views_url, MiscUtils.getDefaultBaseUrl())

        viewModel.saveScrollPosition(findLastScrollPosition())

        if (isTablet) {
            showShareDialog(jsonData, sharedWithDialogUrl, dialogType)
        } else {
            showShareActivity(jsonData, sharedWithDialogUrl, dialogType)
        }
    }

    /**
     * The orientation is locked while the share dialog is open and unlocked again in
     * closeSharedWithDialog.
     */
    private fun showShareDialog(
        jsonData: String,
        sharedWithDialogURL: String,
        dialogType: String
    ) {
        ShareFragment.newInstance(jsonData, sharedWithDialogURL, true, dialogType)
            .show(childFragmentManager, ShareFragment.FRAGMENT_TAG)
        disableOrientationChanges()
    }

    private fun showShareActivity(
        jsonData: String,
        sharedDialogURL: String,
        dialogType: String
    ) {
        val shareIntent =
            Intent(requireActivity(), ShareWrapperActivity::class.java)
        shareIntent.putExtra("json_data_key", jsonData)
        shareIntent.putExtra("url_to_load", sharedDialogURL)
        shareIntent.putExtra("DIALOG_TYPE_KEY", dialogType)
        startActivityForResult(shareIntent, ShareWrapperActivity.shareActivityCode)
    }

    /**
     * An empty list means nothing changed, so the extra network refresh is skipped; the dialog is
     * closed in both cases.
     */
    private fun handleShareWithClosing(sharedFiles: List<FileAssetWrapper>) {
        if (sharedFiles.isNotEmpty()) {
            viewModel.refresh()
        }

        closeSharedWithDialog()
    }

    /**
     * Locks the activity to its current orientation, portrait or landscape, so the share dialog is
     * not rebuilt by a rotation.
     */
    private fun disableOrientationChanges() {
        if (resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            requireActivity().requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        } else {
            requireActivity().requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        }
    }

    /**
     * Orientation is unlocked only when the share dialog fragment is actually found and removed;
     * on phones there is no such fragment, so nothing happens.
     */
    private fun closeSharedWithDialog() {
        val dialogFragment = childFragmentManager.findFragmentByTag(ShareFragment.FRAGMENT_TAG)
        if (dialogFragment != null) {
            childFragmentManager
                .beginTransaction()
                .remove(dialogFragment)
                .commit()
            enableOrientationChanges()
        }
    }

    private fun enableOrientationChanges() {
        requireActivity().requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
    }

    /**
     * Adds the visible child count minus one to the first visible position and compares the result
     * with the last adapter index. For example, 10 visible rows starting at 40 give 49, which
     * reaches the end of a 50-item list and asks the view model for the next batch. This runs on
     * every scroll callback that meets the condition.
     */
    private fun onScrolled(recyclerView: RecyclerView) {
        val layoutManager = recyclerView.layoutManager as LinearLayoutManager?
        val lastPosition = layoutManager!!.childCount - 1
        val totalItemCount = layoutManager.itemCount - 1
        val currentPosition = lastPosition + layoutManager.findFirstVisibleItemPosition()

        if (currentPosition >= totalItemCount) {
            viewModel.onScrolledToBottom()
        }
    }

    /**
     * Both layout modes use a LinearLayoutManager subtype, so the cast holds for list and grid.
     */
    private fun findLastScrollPosition(): Int {
        val layoutManager = getRecyclerView().layoutManager as LinearLayoutManager
        return layoutManager.findLastVisibleItemPosition()
    }

    /**
     * A null position means the call came from onDownloadedFileReadyEvent rather than a tap. A
     * file that is not yet local is downloaded with the lock kept, and the ready event calls this
     * method again so the now-downloaded file opens and the lock is released.
     */
    private fun onFileClicked(model: UISharedModel, position: Int? = null) {
        val mustProcess3D = viewModel.mustProcess3D(model)
        viewModel.onListItemClicked(position)

        if (mustProcess3D) {
            show3DFileNotGeneratedDialog(model.path, childFragmentManager, requireContext().resources)
            viewModel.filesLocked = false
        } else {
            if (!model.isDownloaded) {
                viewModel.downloadFileWithPath(model.path, requireContext(), childFragmentManager, true)
            } else {
                openFile(model)
                viewModel.filesLocked = false
            }
        }
    }

    /**
     * ARCore availability is passed to the view model, which decides between the viewer chooser
     * and the ordinary open intent.
     */
    private fun openFile(model: UISharedModel) {
        val availability = ArCoreApk.getInstance().checkAvailability(requireContext())
        val shouldOpenVgxChooser =
            viewModel.shouldOpenVgxChooser(model, availability)

        if (shouldOpenVgxChooser) {
            showVgxChoosingFragment(model.name, model.localFilePath)
        } else {
            startActivityWithIntentData(viewModel.getIntentDataForModel(model))
        }
    }

    private fun showVgxChoosingFragment(fileName: String, filePath: String?) {
        val vgxViewerChoosingIntent =
            Intent(requireContext(), VgxViewerChoosingActivity::class.java)
        vgxViewerChoosingIntent.putExtra("fileName", fileName)
        vgxViewerChoosingIntent.putExtra("filePath", filePath)
        startActivity(vgxViewerChoosingIntent)
    }

    /**
     * The intent is built asynchronously; if no installed app can handle it, an error dialog
     * replaces the crash that startActivity would throw.
     */
    private fun startActivityWithIntentData(intentData: FileViewIntentData) {
        val observable = FileActionIntentComposer.getIntentForData(intentData, requireActivity())
        observable.subscribe(
            { intent ->
                try {
                    startActivity(intent)
                } catch (exception: ActivityNotFoundException) {
                    DialogUtils.showMessageDialog(
                        childFragmentManager, true, getString(R.string.dialog_error),
                        getString(R.string.filelist_no_apps), null
                    )
                }
            }
        )
    }

    /**
     * The item update is posted to the RecyclerView's message queue instead of being applied
     * directly inside the observer callback.
     */
    private fun onModelChanged(model: UISharedModel) {
        getRecyclerView().post { recyclerViewAdapter.updateItem(model) }
    }

    /**
     * Full loads and next-batch loads each show their own spinner, and offline mode shows the
     * offline message. LoadedRoot shows the list without the animated rebind, and any other state
     * shows it with the rebind.
     */
    private fun setupViews(dataSize: Int, state: DataState) {
        if (state == FetchingData) {
            setFetchingDataState()
        } else if (state == FetchingNextBatch) {
            setFetchingNextBatchState()
        } else if (state == OfflineMode) {
            setOfflineMode()
        } else if (state == LoadedRoot) {
            setListMode(dataSize, false)
        } else {
            setListMode(dataSize, true)
        }
    }

    /**
     * An empty result swaps the list for the empty-folder layout; both spinners are hidden either
     * way.
     */
    private fun setListMode(dataSize: Int, shouldRefresh: Boolean) {
        val recyclerView: RecyclerView = getRecyclerView()
        val emptyLayout: EmptyLayout = getEmptyLayout()

        if (dataSize == 0) {
            recyclerView.visibility = View.GONE
            emptyLayout.visibility = View.VISIBLE
            emptyLayout.setEmptyFolderMode()
        } else {
            recyclerView.visibility = View.VISIBLE
            emptyLayout.visibility = View.GONE
        }
        getProgressBar().visibility = View.GONE
        getPaginationProgressBar().visibility = View.GONE

        if (shouldRefresh) {
            changeDataSetAnimated()
        }
    }

    private fun setOfflineMode() {
        getRecyclerView().visibility = View.GONE
        val emptyLayout: EmptyLayout = getEmptyLayout()
        emptyLayout.visibility = View.VISIBLE
        emptyLayout.setOfflineMode(R.string.offline_message_shared)
        getProgressBar().visibility = View.GONE
        getPaginationProgressBar().visibility = View.GONE
    }

    private fun setFetchingNextBatchState() {
        getRecyclerView().visibility = View.VISIBLE
        getEmptyLayout().visibility = View.GONE
        getProgressBar().visibility = View.GONE
        getPaginationProgressBar().visibility = View.VISIBLE
    }

    private fun setFetchingDataState() {
        getRecyclerView().visibility = View.GONE
        getEmptyLayout().visibility = View.GONE
        getProgressBar().visibility = View.VISIBLE
        getPaginationProgressBar().visibility = View.GONE
    }

    private fun getEmptyLayout(): EmptyLayout {
        return requireView().findViewById(R.id.emptyView)
    }

    private fun getRecyclerView(): RecyclerView {
        return requireView().findViewById(R.id.sharedRecyclerView)
    }

    private fun getPaginationProgressBar(): ProgressBar {
        return requireView().findViewById(R.id.paginationProgressBar)
    }

    /**
     * The main loading indicator is a ViewGroup container, unlike the pagination ProgressBar.
     */
    private fun getProgressBar(): ViewGroup {
        return requireView().findViewById(R.id.progressBar)
    }

    /**
     * These four streams are detached on pause, so the observers that subscribeForData adds on the
     * next resume are not stacked on top of the old ones.
     */
    private fun removeObservers() {
        with(viewModel) {
            modelsLiveData.removeObservers(this@SharedFragment)
            onDownloadedFileReadyEvent.removeObservers(this@SharedFragment)
            onModelChangedEvent.removeObservers(this@SharedFragment)
            onJobIncomingEvent.removeObservers(this@SharedFragment)
        }
    }

    override fun showSharedFragment() {
    }

    companion object {
        /**
         * Bundle key shared by every dialog that carries the selected file's path back to its
         * button callback.
         */
        private const val SELECTED_MODEL_PATH_KEY = "selectedModelPath"
    }

}
