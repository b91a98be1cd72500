/*
 * Shows the measurements and project folders under the user's measurements directory, and lets the
 * user move into a project, view or create a measurement, create or delete a project, and export
 * to a folder picked in a chooser. On each start it gets the presenter from ViewModelProviders,
 * attaches itself as the presenter's view, and observes the presenter's viewState to update the
 * toolbar, the floating menu and the empty screen. onResume and onPause subscribe and unsubscribe
 * the presenter. Before it launches the measuring or folder chooser activities, it writes
 * callbacks and metric tags into static ResourceProvider bridges that those activities read.
 * Chooser results come back through onActivityResult and go to the presenter's export methods,
 * picked by request code.
 */
package net.bririvex.nomad.measure

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.github.clans.fab.FloatingActionMenu

import java.io.File

import net.bririvex.folderchooser.network.FolderChooserActivityNetwork
import net.bririvex.genericutils.getLastPathComponent
import net.bririvex.measuring.MeasureModeChooserActivity
import net.bririvex.measuring.ViewMeasureActivity
import net.bririvex.measuring.bridge.ResourceProvider
import net.bririvex.nomad.BaseWebActivity
import net.bririvex.nomad.R
import net.bririvex.nomad.data.PreferencesConstants
import net.bririvex.nomad.data.dialogs.CreateProjectInteractor
import net.bririvex.nomad.data.metrics.MetricsEventHandler
import net.bririvex.nomad.filelist.breadcrumbs.FileListPathParser
import net.bririvex.nomad.filelist.breadcrumbs.StorageIconsProvider
import net.bririvex.nomad.main.TabsActivity
import net.bririvex.nomad.measure.unitsettings.MeasureSettingsActivity
import net.bririvex.nomad.session.Session
import net.bririvex.utils.MiscUtils
import net.bririvex.utils.ToastCreator
import net.bririvex.utils.extensions.findViewById
import net.bririvex.utils.initWidgetsModuleStrings
import net.bririvex.vwdialogmanager.VWDialogBuilder
import net.bririvex.widget.dialog.DialogInterfaces
import net.bririvex.widgets.FloatingActionMenuComponent
import net.bririvex.widgets.emptylayout.EmptyLayout

/**
 * Implements the dialog listener interfaces so that dialogs built with VWDialogBuilder and
 * setListenersInterface can call back into this fragment. It also serves as the presenter's View.
 */
class MeasureEntryFragment : Fragment(),
        FloatingActionMenuComponent.MeasureEntryFABCommunicator,
        DialogInterfaces.ICreateFolderDialog,
        DialogInterfaces.IDeleteDialog,
        DialogInterfaces.IVssNotEnabledDialog,
        CreateProjectInteractor,
        TabsActivity.ActivityActionsListener, MeasureEntryContract.View {

    /**
     * Set in setupFAB during onStart. onStop and onBackPressed call into it, so they rely on
     * onStart having run first.
     */
    private lateinit var fabComponent: MeasureEntryFloatingActionMenu
    /**
     * Created on first use by getCreateFolderDialog and reused every time the create-project
     * dialog is shown afterwards.
     */
    private var createFolderDialog: MeasureCreateProjectDialog? = null
    /**
     * Assigned again on every onStart. Because ViewModelProviders keeps the instance for this
     * fragment, the same presenter comes back each time, and its view is pointed at this fragment
     * again.
     */
    private lateinit var viewModel: MeasureEntryContract.Presenter

    /**
     * Looks the menu up in the view hierarchy on every access; nothing is cached.
     */
    override val floatingActionMenu: FloatingActionMenu?
        get() = findViewById(R.id.fab_menu) as FloatingActionMenu

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.fragment_entry_measure, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        initWidgetsModuleStrings(requireContext())

        val emptyLayout = view.findViewById<EmptyLayout>(R.id.emptyView)
        emptyLayout.setEmptyProjectMode()
    }

    override fun onStart() {
        super.onStart()
        // Order matters: viewModel is lateinit, and observeViewState and setupRecyclerView both
        // read it, so createViewModel must come first. The back button below always returns to the
        // root measurements directory, not to the parent folder.
        createViewModel()
        observeViewState()

        (findViewById(R.id.backButton) as ImageView)
                .setOnClickListener { openProject(Session.requireUser().userMeasurementsDirectory) }

        (findViewById(R.id.unitSettingsButton) as ImageView).setOnClickListener {
            startUnitSettingsActivity()
        }

        (findViewById(R.id.helpButton) as ImageView).setOnClickListener {
            startHelpActivity()
        }

        // Each start builds a new adapter and a new floating menu component, replacing those from
        // the previous start.
        setupRecyclerView()
        setupFAB()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // A cancelled or empty result skips the export. A successful result must carry the
        // "selectedDir" extra, which is then routed by request code.
        if (resultCode == Activity.RESULT_OK && data != null) {
            val selectedFolder = data.getStringExtra("selectedDir")!!

            startMeasureExport(requestCode, selectedFolder)
        }

        // Runs after every result, including cancelled ones and the return from creating a
        // measurement, so a newly saved measurement shows up. The no-argument call takes the
        // full-refresh path.
        refreshListAnimated()
    }

    override fun onResume() {
        super.onResume()

        // Paired with unsubscribe in onPause, so the presenter is subscribed only while the
        // fragment is resumed.
        viewModel.subscribe()
    }

    override fun onPause() {
        super.onPause()

        viewModel.unsubscribe()
    }

    override fun onStop() {
        super.onStop()

        (findViewById(R.id.backButton) as ImageView).setOnClickListener(null)
        // Closes the menu so it is not still open when the fragment comes back.
        fabComponent.closeActionMenu()
    }

    override fun onBackPressed() {
        fabComponent.closeActionMenu()
        
        // At the root, the task is sent to the background instead of the activity being finished.
        // Inside a project, back returns straight to the root.
        if (viewModel.isMainFolder())
            requireActivity().moveTaskToBack(true)
        else
            openProject(Session.requireUser().userMeasurementsDirectory)
    }

    override fun startMeasurementActivity() {
        // The measuring activity reads these static bridges, so they have to be filled before it
        // starts.
        prepareVssDialogResources()
        prepareMetricsResourcesCreateMeasurement()

        Intent(requireContext(), MeasureModeChooserActivity::class.java).apply {
            // getCurrentFolder throws if viewState has not yet delivered a folder.
            putExtra("measurementPath", getCurrentFolder())
            putExtra(
                    "measurementUnit",
                    PreferencesConstants.getMeasurementUnit().toString()
            )
            putExtra(
                    "isUserVss",
                    Session.requireUser().isVss
            )
            // The result for this request code has no export branch in startMeasureExport;
            // onActivityResult only refreshes the list.
            startActivityForResult(this, CREATE_MEASUREMENT_REQUEST)
        }
    }

    override fun showCreateFolderDialog() {
        // The default name is made unique within the measurements root, where the project is created.
        val projectName = getUnusedProjectName(Session.requireUser().userMeasurementsDirectory)

        // CURRENT_FOLDER is always the root, so new projects are created at the top level even
        // when another project is open.
        val bundle = Bundle().apply {
            putString("CURRENT_FOLDER", Session.requireUser().userMeasurementsDirectory)
            putString("projectName", projectName)
        }

        // Because the parent is this fragment, the dialog calls back createFolderDialogView and
        // createFolderDialogShowListener here.
        VWDialogBuilder()
                .setParentIsFragment(true)
                .setFragmentManager(childFragmentManager)
                .setListenersInterface(DialogInterfaces.ICreateFolderDialog::class.java)
                .setPositiveButtonTextId(R.string.dialog_create)
                .setNegativeButtonTextId(R.string.dialog_cancel)
                .setDialogTitleResId(R.string.create_new_project_dialog_title)
                .setArgs(bundle)
                .show()
    }

    /**
     * Both dialog callbacks are handed to the cached MeasureCreateProjectDialog, which builds the
     * view and handles showing.
     */
    override fun createFolderDialogView(args: Bundle): View =
            getCreateFolderDialog().createFolderDialogView(args)

    override fun createFolderDialogShowListener(dialog: DialogInterface, args: Bundle) =
            getCreateFolderDialog().createFolderDialogShowListener(dialog, args)

    /**
     * Called by the create-project dialog through CreateProjectInteractor; it moves straight into
     * the new project.
     */
    override fun onNewProjectCreated(projectPath: String) {
        openProject(projectPath)
    }

    /**
     * Given an index, it tells the adapter that one row was removed and that the row now at that
     * position changed. For example, deleting index 2 of 5 removes row 2 and rebinds the row that
     * moves into it. Otherwise it rebinds everything and plays the layout animation. The safe cast
     * makes the adapter calls do nothing if the adapter is of another type. The empty screen is
     * updated in both cases.
     */
    override fun refreshListAnimated(fileIndex: Int) {
        val recyclerView = findViewById(R.id.recyclerView) as RecyclerView
        val measurementsListAdapter =
                recyclerView.adapter as? MeasurementsListAdapter

        if (fileIndex != -1 ) {
            measurementsListAdapter?.apply {
                notifyItemRemoved(fileIndex)
                notifyItemRangeChanged(fileIndex, 1)
            }
        } else {
            measurementsListAdapter?.notifyDataSetChanged()
            recyclerView.scheduleLayoutAnimation()
        }

        setupEmptyScreen()
    }

    /**
     * The index and file are carried in the dialog arguments so that positiveDeleteButton can find
     * them. A regular file gets the measurement message; anything else gets the project message.
     */
    override fun showDeleteConfirmationDialog(fileIndex: Int, file: File) {
        val bundle = Bundle().apply {
            putInt("DeletedFileIndex", fileIndex)
            putSerializable("DeletedFile", file)
        }
        getDialogBuilder()
                .setDialogMessageResId(
                        if (file.isFile)
                            R.string.measure_delete_measurement_confirm
                        else
                            R.string.measure_delete_project_confirm
                )
                .setListenersInterface(DialogInterfaces.IDeleteDialog::class.java)
                .setPositiveButtonTextId(R.string.dialog_delete)
                .setNegativeButtonTextId(R.string.dialog_cancel)
                .setDialogTitleResId(R.string.dialog_delete)
                .setArgs(bundle)
                .show()
    }

    override fun negativeDeleteButton(dialog: DialogInterface, args: Bundle) {}

    /**
     * Bundle.getInt returns 0 for a missing key, so the null check on the first value only fails
     * when args is null. Deletion goes ahead only when the file can also be read back from the
     * arguments.
     */
    override fun positiveDeleteButton(dialog: DialogInterface, args: Bundle?) {
        (args?.getInt("DeletedFileIndex") to (args?.getSerializable("DeletedFile") as? File))
                .takeIf { it.first != null && it.second != null }
                ?.let { viewModel.deleteFile(it.first as Int, it.second as File) }
    }

    override fun negativeVssNotEnabledButton(dialog: DialogInterface, args: Bundle) {
    }

    /**
     * Opens the service selection page when a network is available; otherwise it explains that
     * there is no connection.
     */
    override fun positiveVssNotEnabledButton(dialog: DialogInterface, args: Bundle) {
        if (MiscUtils.isNetworkAvailable())
            startServiceSelectWebActivity()
        else
            showNetworkUnavailableDialog()
    }

    /**
     * VWX export is offered only to VSS users. PDF export below has no such check.
     */
    override fun startFolderChooserForVwx() {
        if (Session.requireUser().isVss) {
            val selectTextExtra = getString(R.string.folder_chooser_select_action_button_name)

            startFolderChooser(FOLDER_CHOOSER_VWX, selectTextExtra)
        }
        else
            showVssNotEnabledDialog()
    }

    override fun startFolderChooserForPdf() {
        val selectTextExtra = getString(R.string.folder_chooser_save_action_button_name)
        startFolderChooser(FOLDER_CHOOSER_PDF, selectTextExtra)
    }

    override fun showEmptyProjectDialog() {
        getDialogBuilder()
                .setNeutralButtonTextId(R.string.ok)
                .setDialogMessageResId(R.string.empty_project_job_dialog_message)
                .setDialogTitleResId(R.string.warning)
                .show()
    }

    /**
     * Shared base for the dialogs here that are shown under this fragment's child fragment
     * manager.
     */
    private fun getDialogBuilder() =
            VWDialogBuilder()
                    .setParentIsFragment(true)
                    .setFragmentManager(childFragmentManager)

    override fun showJobSubmittedToast() {
        ToastCreator.showToast(resources, R.string.filelist_job_submitted_toast)
    }

    override fun showJobErrorToast() {
        ToastCreator.showToast(resources, R.string.filelist_job_failure_dialog_title)
    }

    override fun showFileSavedToast(fileName: String) {
        val msg = getString(R.string.ar_saved_screenshot_toast_message, fileName)
        ToastCreator.showToast(msg)
    }

    override fun showFileSaveFailed() {
        ToastCreator.showToast(getString(R.string.measuring_file_save_failed))
    }

    private fun getCurrentFolder() = viewModel
            .viewState
            .value
            ?.currentFolder!!

    /**
     * onStart runs on every restart, so existing observers are removed first; without this each
     * restart would add another observer and repeat the updates. When the state has no folder, the
     * toolbar and menu are left as they are, but the empty screen is still refreshed.
     */
    private fun observeViewState() {
        viewModel.viewState.removeObservers(this)
        viewModel.viewState.observe(this, Observer {
            it?.currentFolder?.let {
                setupToolbarForFolder(it)
                fabComponent.setupForFolder(it)
            }
            setupEmptyScreen()
        })
    }

    /**
     * ViewModelProviders.of(this) returns the same instance for this fragment, so the view is
     * simply attached again.
     */
    private fun createViewModel() {
        viewModel = ViewModelProviders.of(this).get(MeasureEntryPresenter::class.java)
        viewModel.view = this
    }

    /**
     * Tries the default name with 1, 2 and so on until nothing with that name exists. For example,
     * if "name 1" and "name 2" exist, it returns "name 3". A plain file with the candidate name
     * also counts as taken.
     */
    private fun getUnusedProjectName(currentFolder: String): String {
        val name = getString(R.string.default_project_name)
        var projectNo = 1

        while (folderExists(currentFolder, "$name $projectNo"))
            ++projectNo

        return "$name $projectNo"
    }

    private fun folderExists(parentFolder: String, folderName: CharSequence) =
            File(parentFolder, folderName.toString()).exists()

    /**
     * The adapter receives the click handler and the presenter. The fall-down animation set here
     * is played when refreshListAnimated calls scheduleLayoutAnimation.
     */
    private fun setupRecyclerView() =
            (findViewById(R.id.recyclerView) as RecyclerView).apply {
                setHasFixedSize(true)
                layoutManager = LinearLayoutManager(context)
                adapter = MeasurementsListAdapter(this@MeasureEntryFragment::onItemClick, viewModel)
                layoutAnimation = AnimationUtils
                        .loadLayoutAnimation(context, R.anim.layout_animation_fall_down)
            }

    /**
     * Root is detected by exact string equality with the user's measurements directory. At the
     * root, the tab title shows and the back button is hidden; in a project, the last path
     * component shows and the button is visible.
     */
    private fun setupToolbarForFolder(measurementPath: String) {
        val folderName = getLastPathComponent(measurementPath)
        val isRoot = (measurementPath == Session.requireUser().userMeasurementsDirectory)

        (findViewById(R.id.currentTabTitle) as TextView).text =
                if (isRoot) getString(R.string.tab_measure) else folderName

        (findViewById(R.id.backButton) as ImageView).visibility =
                if (isRoot) View.GONE else View.VISIBLE
    }

    private fun setupFAB() {
        fabComponent = MeasureEntryFloatingActionMenu(
                this,
                findViewById(R.id.measure_fab_overlay)
        )
        fabComponent.init()
    }

    /**
     * Directories are opened as projects. Any other path, including one that no longer exists,
     * goes to the measurement viewer.
     */
    private fun onItemClick(measurementPath: String) {
        if (File(measurementPath).isDirectory)
            openProject(measurementPath)
        else
            viewMeasurement(measurementPath)
    }

    private fun viewMeasurement(measurementPath: String) {

        // Must run before the viewer starts, because ViewMeasureActivity reaches the export
        // functions, folder chooser data and metric tags through the static bridges.
        prepareResourceLambdas()

        Intent(requireContext(), ViewMeasureActivity::class.java).apply {
            putExtra("measurementPath", measurementPath)
            putExtra(
                    "measurementUnit",
                    PreferencesConstants.getMeasurementUnit().toString()
            )
            putExtra(
                    "isUserVss",
                    Session.requireUser().isVss
            )

            startActivity(this)
        }

        // Recorded right after the start request, which returns before the viewer is shown.
        MetricsEventHandler.trackUserActionMeasure("measure_measurement_viewed")
    }

    /**
     * Only the two chooser request codes start work; any other code does nothing here.
     */
    private fun startMeasureExport(requestCode: Int, selectedFolderResourceUri: String) {
        when (requestCode) {
            FOLDER_CHOOSER_VWX -> viewModel.startMeasureJobForFile(selectedFolderResourceUri)
            FOLDER_CHOOSER_PDF -> {
                viewModel.startPdfExportForFile(selectedFolderResourceUri)
            }
        }
    }

    private fun startFolderChooser(requestCode: Int, selectButtonText: String) {
        Intent(requireContext(), FolderChooserActivityNetwork::class.java).apply {
            putExtra("selectButtonTextExtra", selectButtonText)

            // The chooser activity reads its providers from static fields, so they are set before
            // it is started.
            setFolderChooserResources()

            startActivityForResult(this, requestCode)
        }
    }

    private fun prepareResourceLambdas() {
        setFolderChooserResources()

        // Bound references to the current presenter, so exports started inside the viewer run on
        // this fragment's presenter.
        ResourceProvider.exportMeasurementAsPhoto = viewModel::exportMeasurementAsPhoto
        ResourceProvider.exportMeasurementAsPdf = viewModel::exportMeasurementAsPdf
        ResourceProvider.exportMeasurementAsVwx = viewModel::exportMeasurementAsVwx

        prepareMetricsResourcesViewMeasurement()
        prepareVssDialogResources()
    }

    private fun prepareVssDialogResources() {
        ResourceProvider.startServiceSelectWebActivity = ::startServiceSelectWebActivity
        ResourceProvider.isNetworkAvailable = MiscUtils::isNetworkAvailable
    }

    /**
     * Both this method and the create-measurement one write into the same shared provider object.
     * Each sets only the tags its own flow uses, plus the tracking function.
     */
    private fun prepareMetricsResourcesViewMeasurement() {
        with (ResourceProvider.measureMetricsProvider) {
            trackUserActionMeasure = MetricsEventHandler::trackUserActionMeasure
            cloudJobStartedTag = "measure_cloud_job_started"
            pdfGeneratedTag = "measure_pdf_generated"
            imageGeneratedTag = "measure_image_generated"
        }
    }

    private fun prepareMetricsResourcesCreateMeasurement() {
        with (ResourceProvider.measureMetricsProvider) {
            trackUserActionMeasure = MetricsEventHandler::trackUserActionMeasure
            polygonWorkflowChosenTag = "measure_3d_polygon_workflow_chosen"
            roomWorkflowChosenTag = "measure_room_workflow_chosen"
            measurementSaved = "measure_measurement_saved"
        }
    }

    /**
     * No listener interface is set, so the button only dismisses the dialog.
     */
    private fun showNetworkUnavailableDialog() {
        VWDialogBuilder()
                .setFragmentManager(childFragmentManager)
                .setDialogTag("internet_dialog_title")
                .setDialogTitle(resources.getString(R.string.internet_dialog_title))
                .setDialogMessage(resources.getString(R.string.internet_dialog_message))
                .setNegativeButtonTextId(R.string.internet_dialog_ok)
                .setParentIsFragment(true)
                .show()
    }

    private fun showVssNotEnabledDialog() {
        VWDialogBuilder()
                .setFragmentManager(childFragmentManager)
                .setListenersInterface(
                        DialogInterfaces.IVssNotEnabledDialog::class.java
                )
                .setDialogTitle(resources.getString(R.string.filelist_vss_not_enabled_dialog_title))
                .setDialogMessage(
                        resources.getString(R.string.filelist_vss_not_enabled_dialog_message)
                )
                .setPositiveButtonTextId(R.string.dialog_more_info)
                .setNegativeButtonTextId(R.string.dialog_cancel)
                .setParentIsFragment(true)
                .show()
    }

    private fun startServiceSelectWebActivity() {
        Intent(requireContext(), BaseWebActivity::class.java).apply {

            putExtra("url_to_load", getString(R.string.service_select_url))

            startActivity(this)
        }
    }

    private fun startHelpActivity() {
        // The help URL is the default base URL followed by the relative path taken from resources.
        Intent(requireContext(), BaseWebActivity::class.java).apply {
            putExtra(
                    "url_to_load",
                    MiscUtils.getDefaultBaseUrl() + getString(R.string.measure_help_url)
            )

            startActivity(this)
        }
    }

    /**
     * Fills the folder chooser module's own ResourceProvider, which is separate from the measuring
     * bridge imported above; that is why it is written with its full package name.
     */
    private fun setFolderChooserResources() = with(FolderChooserResourceProvider) {

        net.bririvex.folderchooser.bridge.ResourceProvider.folderDataProvider =
                provideFolderData()

        net.bririvex.folderchooser.bridge.ResourceProvider.rootsProvider =
                provideStorages()

        net.bririvex.folderchooser.bridge.ResourceProvider
                .provideIconResourceForRootComponent =
                        StorageIconsProvider()::provideIconResourceForRootComponent

        net.bririvex.folderchooser.bridge.ResourceProvider
                .pathParser = FileListPathParser()
    }

    /**
     * The list and toolbar are updated right away rather than waiting for viewState to report the
     * new folder.
     */
    private fun openProject(measurementPath: String) {
        viewModel.setNewFolder(measurementPath)
        refreshListAnimated()
        setupToolbarForFolder(measurementPath)
    }

    private fun startUnitSettingsActivity() {
        Intent(requireContext(), MeasureSettingsActivity::class.java).apply {
            startActivity(this)
        }
    }

    private fun setupEmptyScreen() {
        // True when the current folder has content. An empty folder shows the empty-state text and
        // hides the list.
        val areButtonsVisible = !viewModel.isCurrentFolderEmpty()

        (findViewById(R.id.emptyView) as EmptyLayout)
                .apply {
                    if (areButtonsVisible) hideText() else showText()
                }

        (findViewById(R.id.recyclerView) as RecyclerView).visibility =
                if (areButtonsVisible) View.VISIBLE else View.GONE
    }

    /**
     * Built once with the activity's inflater and input method manager. The interactor is set so
     * the dialog can report new projects back through onNewProjectCreated.
     */
    private fun getCreateFolderDialog(): MeasureCreateProjectDialog {
        if (createFolderDialog == null)
            createFolderDialog = MeasureCreateProjectDialog(
                    getInflater(),
                    resources,
                    getInputMethodManager()
            ).apply {
                interactor = this@MeasureEntryFragment
            }

        return createFolderDialog!!
    }

    private fun getInputMethodManager() =
            requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

    private fun getInflater() =
            requireActivity().layoutInflater

    companion object {
        /**
         * The three request codes are distinct so that onActivityResult can tell the results
         * apart. Only the two chooser codes are visible outside this class.
         */
        private const val CREATE_MEASUREMENT_REQUEST = 3

        const val FOLDER_CHOOSER_VWX = 1
        const val FOLDER_CHOOSER_PDF = 2
    }
}
