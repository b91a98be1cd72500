/*
 * Lets the user browse folders under a set of storage roots and returns the chosen folder's uri as
 * the activity result. Roots arrive asynchronously from ResourceProvider.rootsProvider, and the
 * first result initialises the view model and builds the breadcrumb bar, toolbar, select button
 * and list. After that, the view model's viewState LiveData decides the breadcrumb path and
 * whether the progress bar, the empty-folder text or the list is shown. Back presses, breadcrumb
 * taps, root switches and list taps all go through the view model, and views change only when the
 * state changes.
 */
package net.bririvex.folderchooser.ui

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer

import net.bririvex.folderchooser.FolderChooserContract
import net.bririvex.folderchooser.ListState
import net.bririvex.folderchooser.Loading
import net.bririvex.folderchooser.NoSubdirs
import net.bririvex.folderchooser.R
import net.bririvex.folderchooser.SubdirsList
import net.bririvex.folderchooser.ViewState
import net.bririvex.folderchooser.bridge.ResourceProvider
import net.bririvex.folderchooser.model.DirectoryData
import net.bririvex.folderchooser.model.RootData
import net.bririvex.folderchooser.presenter.FolderChooserViewModel
import net.bririvex.widgets.BreadcrumbBar
import net.bririvex.widgets.IconProvider
import net.bririvex.widgets.PathParser
import net.bririvex.widgets.navigationdropdown.NavigationItem

/**
 * viewModel is not declared here but is read from onCreate onwards, so it has to be available
 * before super.onCreate returns.
 */
abstract class FolderChooserActivityBase<T : FolderChooserViewModel> : AppCompatActivity(),
        FolderChooserContract.View<T>, FolderChooserToolbar.OnToolbarActionListener {

    /**
     * Assigned only in initializeList, so rendering a Loading or SubdirsList state before setupUI
     * has run throws UninitializedPropertyAccessException.
     */
    private lateinit var viewAdapter: FolderChooserAdapter

    /**
     * Holds the one live roots subscription, which is replaced on each subscribeRootsProvider
     * call.
     */
    private var rootsDisposable: Disposable? = null

    override fun onDestroy() {
        // Disposing stops a late roots result from running setupUI against a destroyed activity.
        rootsDisposable?.dispose()
        rootsDisposable = null
        super.onDestroy()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.folder_chooser)

        setupDataIndependentUi()

        // A null bundle means first creation, so roots are requested; on recreation the UI is
        // rebuilt from the view model's existing state instead, or roots are requested if none exists.
        val shouldSetupUI = savedInstanceState == null
        init(shouldSetupUI)
    }

    override fun onBackPressed() {
        // At the top of a root the default handling ends the activity; deeper down, back moves one
        // level up instead.
        if (viewModel.isInRoot) {
            super.onBackPressed()
        } else {
            viewModel.goToPreviousDir()
        }
    }

    override fun onRootChanged(navigationItem: NavigationItem) {
        // Root switches are ignored until roots have loaded into the view state; the first root
        // whose string resource id matches the item's nameId is chosen, and no match does nothing.
        val roots = viewModel.viewState.value?.availableRoots ?: return

        roots.firstOrNull { rootData -> rootData.rootNameResId == navigationItem.nameId }?.let {
            viewModel.changeRoot(it)
        }
    }

    protected fun subscribeRootsProvider() {
        // Disposing first keeps repeated calls from leaving two subscriptions that would each
        // rebuild the UI; errors are only printed, so the UI then stays unbuilt.
        rootsDisposable?.dispose()
        rootsDisposable = ResourceProvider.rootsProvider.invoke().subscribe(Consumer { roots: List<RootData> ->
            onRootsRequestResult(roots)
        }, Consumer<Throwable> { e -> e.printStackTrace() })
    }

    open fun init(firstRun: Boolean) {
        // For example, firstRun false with a null viewState (a recreated activity whose view model
        // has no state) still requests roots instead of rebuilding from nothing.
        if (firstRun || viewModel.viewState.value == null) subscribeRootsProvider()
        else initUIFromExistingState()
    }

    protected fun initUIFromExistingState() {
        viewModel.viewState.value?.let {
            setupUI(it.currentRoot, it.availableRoots)
        }
    }

    /**
     * Lets subclasses end the activity without the root check in onBackPressed.
     */
    protected fun genericOnBackPressed() {
        super.onBackPressed()
    }

    protected fun isDataDependentUiInitialized() = viewModel.viewState.value != null

    /**
     * Only the list area is refreshed here; the breadcrumb path is left as it is.
     */
    protected fun renderUIFromCurrentState() {
        renderUI(viewModel.viewState.value?.listState)
    }


    private fun setupDataIndependentUi() {
        findViewById<Button>(R.id.buttonSelect).text = intent.getStringExtra("selectButtonTextExtra")
        setupCancelButton()
    }

    private fun onRootsRequestResult(roots: List<RootData>) {
        // Throws if no root is flagged as default, which includes an empty list.
        val defaultRoot = roots.firstOrNull { rootData -> rootData.isDefault } ?: throw IllegalStateException("Default root is not set!")

        // The view model is initialised before setupUI because the breadcrumb setup and the
        // observer read its viewState.
        viewModel.init(roots)

        setupUI(defaultRoot, roots)
    }

    /**
     * Sets up breadcrumb bar, toolbar, select button and recycler view with items.
     * @param roots List of roots defined by storage adapter.
     * @param defaultRoot Root to be loaded first.
     */
    private fun setupUI(defaultRoot: RootData, roots: List<RootData>) {
        // The list adapter is created before observing because the observer can fire once the
        // lifecycle is started, and renderUI writes into viewAdapter.
        setupBreadcrumbsBar(roots, defaultRoot.rootPath)
        setupToolbar(roots, defaultRoot)
        setupSelectButton()
        initializeList()
        observeViewModelForChanges()
    }

    private fun setupToolbar(roots: List<RootData>, defaultRoot: RootData) {
        findViewById<FolderChooserToolbar>(R.id.toolbar).let {
            it.setup(roots.map { rootData -> rootData.toNavigationItem() }, defaultRoot.toNavigationItem(), false)
            it.onToolbarActionListener = this
        }
    }

    private fun setupSelectButton() {
        findViewById<Button>(R.id.buttonSelect).setOnClickListener {
            val intent = Intent().apply {
                // The result carries the current directory's uri under "selectedDir".
                putExtra("selectedDir", viewModel.getCurrentDirectory().uri)
            }

            setResult(RESULT_OK, intent)
            finish()
        }
    }

    private fun setupCancelButton() {
        findViewById<Button>(R.id.buttonCancel).setOnClickListener {
            setResult(RESULT_CANCELED)
            finish()
        }
    }

    private fun setupBreadcrumbsBar(availableRoots: List<RootData>, rootPath: String) {
        val breadcrumbBar = this.findViewById<BreadcrumbBar>(R.id.breadcrumbBar)
        val parser: PathParser = ResourceProvider.pathParser
        // The parser is a shared instance from ResourceProvider, configured in place; with no
        // state yet its path is empty.
        parser.rootUID = rootPath
        parser.path = viewModel.viewState.value?.currentDirPath ?: ""
        parser.rootPaths = availableRoots.map { rootData -> rootData.rootPath }
        breadcrumbBar.setPathParser(parser)
        breadcrumbBar.setIconProvider(object : IconProvider {
            override fun provideIconResourceForRootComponent(rootUID: String): Int {
                return ResourceProvider.provideIconResourceForRootComponent.invoke(rootUID)
            }
        })
        breadcrumbBar.setListener(object : BreadcrumbBar.BreadcrumbClickListener {
            override fun onClick(storagePrefix: String, index: Int) {
                // Taps are dropped while the bar is disabled; only the crumb index reaches the
                // view model, and storagePrefix is unused.
                if (breadcrumbBar.isEnabled) {
                    viewModel.goToDir(index)
                }
            }
        })
    }

    private fun initializeList() {
        val viewManager = LinearLayoutManager(this)

        viewAdapter = FolderChooserAdapter(::onDirectorySelected)

        val recyclerView = findViewById<RecyclerView>(R.id.chooser_recycler_view).apply {
            setHasFixedSize(false)
            layoutManager = viewManager
            adapter = viewAdapter
        }
    }

    private fun onDirectorySelected(selectedDirectoryData: DirectoryData) {
        // Folders with invalid names are never entered; the same flag shows the warning icon in
        // the list rows.
        if (selectedDirectoryData.isNameValid) {
            viewModel.changeDirectory(selectedDirectoryData)
        } else {
            InvalidDirectoryDialog().show(supportFragmentManager, null)
        }
    }

    private fun observeViewModelForChanges() {
        viewModel.viewState.observe(this) {
            val path = it?.currentDirPath
            val rootUID = it?.currentRoot?.rootPath

            // The shown path is the root path followed by the directory path, e.g. "/storage" and
            // "/Music" give "/storage/Music".
            findViewById<BreadcrumbBar>(R.id.breadcrumbBar).setPath("$rootUID$path")
            renderUI(it?.listState)
        }
    }

    private fun renderUI(listState: ListState?) {
        val progressBar = findViewById<ProgressBar>(R.id.progressBar_cyclic)
        val noSubdirsTextView = findViewById<TextView>(R.id.no_subfolders_found)
        // A null state or any other ListState leaves the views unchanged.
        when {
            listState == Loading ->
                showLoading(progressBar, noSubdirsTextView)

            listState == NoSubdirs ->
                showNoSubdirectories(progressBar, noSubdirsTextView)

            listState is SubdirsList ->
                showList(progressBar, noSubdirsTextView, listState)
        }
    }

    private fun showLoading(progressBar: ProgressBar, noSubdirsTextView: TextView) {
        progressBar.visibility = View.VISIBLE
        noSubdirsTextView.visibility = View.GONE

        // Clearing the list while loading keeps the previous folder's rows from being tapped.
        viewAdapter.dataset = listOf()
        viewAdapter.notifyDataSetChanged()
    }

    private fun showNoSubdirectories(progressBar: ProgressBar, noSubdirsTextView: TextView) {
        progressBar.visibility = View.GONE
        noSubdirsTextView.visibility = View.VISIBLE
    }

    private fun showList(progressBar: ProgressBar, noSubdirsTextView: TextView, subdirsList: SubdirsList) {
        progressBar.visibility = View.GONE
        noSubdirsTextView.visibility = View.GONE

        // The whole list is replaced and redrawn; no item-level diffing is done.
        viewAdapter.dataset = subdirsList.subdirs
        viewAdapter.notifyDataSetChanged()
    }
}
