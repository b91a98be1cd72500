/*
 * Hosts the bottom-tab screen. Tab clicks and fragment callbacks become Tab requests on
 * TabsViewModel, which emits them as one-shot actions on tabActionsLiveData. While the activity is
 * started it observes those actions. It sends open, initial-open and reopen actions to
 * TabsFragmentsDispatcher, which swaps fragments through the fragment manager, and applies refresh
 * actions to the foreground fragment in place. Focus, restart, back and permission events go to
 * the foreground fragment, found by the tag the view model keeps, when that fragment implements
 * ActivityActionsListener; the bottom bar presenter is subscribed only between onResume and
 * onPause.
 */
package net.bririvex.nomad.main

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.View
import android.view.ViewPropertyAnimator
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import net.bririvex.genericutils.extractStorageTypeFromResourceUri
import net.bririvex.nomad.R
import net.bririvex.nomad.account.AccountFragment
import net.bririvex.nomad.app.BririvexApp
import net.bririvex.nomad.data.api.retrofit.models.FileAsset
import net.bririvex.nomad.data.api.retrofit.models.FolderAsset
import net.bririvex.nomad.filelist.FileListFragment
import net.bririvex.nomad.session.Session
import net.bririvex.nomad.shared.SharedFragment
import net.bririvex.nomad.status.StatusFragment
import net.bririvex.widgets.hideAnimated
import net.bririvex.widgets.showAnimated

class TabsActivity : AppCompatActivity(), OnFragmentViewInteractionListener {

    /**
     * Every callback has an empty default, so a fragment overrides only the ones it needs; the
     * activity calls them only when the fragment implements this interface.
     */
    interface ActivityActionsListener {
        fun onNewIntent(intent: Intent) {}
        fun onActivityRestarted() {}
        fun onWindowFocusChanged(hasFocus: Boolean) {}
        fun onBackPressed() {}
        fun onMenuOpened(featureId: Int, menu: Menu?) {}
        fun onActivityRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {}
    }

    interface FragmentUIStateListener {
        fun onAttachedToUI()
        fun onDetachedFromUI()
    }

    /**
     * Built on first use and given its dependencies through the app component's injectController
     * before it is returned.
     */
    private val bottomBarPresenter: NavigationBottomBarContract.Presenter by lazy {
        NavigationBottomBarPresenter()
                .apply { BririvexApp.get(this@TabsActivity).component().injectController(this) }
    }

    private val viewModel: TabsViewModel by lazy { ViewModelProviders.of(this).get(TabsViewModel::class.java) }

    private val onAttachActionFactory by lazy { TabFragmentOnAttachActionFactory() }
    /**
     * Starts with the launch intent's extras; onNewIntent replaces args with the new intent's
     * extras.
     */
    private val tabsFragmentFactory by lazy {
        TabsFragmentFactory(this, intent.extras)
    }
    private val tabsFragmentDispatcher by lazy {
        TabsFragmentsDispatcher(
                supportFragmentManager,
                tabsFragmentFactory
        )
    }

    /**
     * The !! throws when no fragment with the foreground tag is attached, so every caller relies
     * on a tab fragment already being present.
     */
    private fun getCurrentFragment() = supportFragmentManager.findFragmentByTag(viewModel.getForegroundFragmentTag())!!

    protected override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tabs)
        setupBottomNavigationView()
        // A missing extras bundle or deeplink passes null; the resulting action is handled once
        // the observer is registered in onStart, since LiveData delivers its latest value to a new
        // active observer.
        viewModel.openInitial(intent.extras?.getString("DeeplinkUri"))
    }

    private fun setupBottomNavigationView() {
        val tabsView = findViewById<NomadNavigationBottomBar>(R.id.bottom_navigation)
        tabsView.setup(Session.type == Session.Type.GUEST)
        // A reselected tab does nothing, and an index matching none of the three tabs only resets
        // the action bar; the lambda returns true in every case.
        tabsView.setOnTabSelectedListener { index, reselected ->
            if (!reselected) {
                // Resetting the action bar first keeps display options set by the previous tab
                // from carrying over; the accounts tab then sets its own.
                cleanupActionBar()
                when (index) {
                    tabsView.filesTabIndex -> onFilesTabClicked()
                    tabsView.measureTabIndex -> onMeasureTabClicked()
                    tabsView.accountTabIndex -> onAccountsTabClicked()
                }
            }
            true
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        (getCurrentFragment() as? ActivityActionsListener)?.onWindowFocusChanged(hasFocus)
    }

    override fun onRestart() {
        super.onRestart()
        (getCurrentFragment() as? ActivityActionsListener)?.onActivityRestarted()
    }

    override fun onStart() {
        super.onStart()
        // Observing here and removing observers in onStop limits handling to the started period;
        // contentIfNotHandled makes each event run only once, even if it is redelivered.
        rerouteTabActionsToDispatcher()
    }

    override fun onResume() {
        super.onResume()
        cleanupActionBar()
        bottomBarPresenter.subscribe(findViewById<NomadNavigationBottomBar>(R.id.bottom_navigation))
        // The listeners are rewired on each resume because the foreground fragment may have
        // changed; for the account tab the listener goes to its child StatusFragment.
        getStatusChildFragment(getCurrentFragment())?.setInteractionListener(this)
        (getCurrentFragment() as? SharedFragment)?.setInteractionListener(this)
        (getCurrentFragment() as? FilesFragment<*>)?.setInteractionListener(this)
    }

    override fun onPause() {
        super.onPause()
        bottomBarPresenter.unsubscribe()
    }

    override fun onStop() {
        super.onStop()
        viewModel.tabActionsLiveData.removeObservers(this)
    }

    override fun finish() {
        super.finish()
        overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right)
    }

    /**
     * super is not called, so back does nothing unless the foreground fragment implements
     * ActivityActionsListener and handles it.
     */
    override fun onBackPressed() { (getCurrentFragment() as? ActivityActionsListener)?.onBackPressed() }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Extras are updated before the open request below, so later fragment creation has the new
        // arguments.
        tabsFragmentFactory.args = intent.extras
        // A deeplink in a new intent always opens the shared-with-me tab with that URI, whatever
        // tab is current.
        intent.extras?.getString("DeeplinkUri")?.let { viewModel.open(Tab.SharedWithMe(it)) }
    }

    /**
     * Unlike the other forwarders, this one finds the fragment by container id rather than by the
     * foreground tag.
     */
    override fun onMenuOpened(featureId: Int, menu: Menu?): Boolean {
        (supportFragmentManager.findFragmentById(R.id.frameContainer) as? ActivityActionsListener)
                ?.onMenuOpened(featureId, menu)
        return super.onMenuOpened(featureId, menu)
    }


    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        (getCurrentFragment() as? ActivityActionsListener)?.onActivityRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun onFileOpen(asset: FileAsset) {
        // The bar selection moves to the files tab before the open request, whose callback hands
        // the asset to the FileListFragment.
        findViewById<NomadNavigationBottomBar>(R.id.bottom_navigation)
                .apply { setCurrentItem(filesTabIndex, false) }
        showFileList(asset.storageType.storageTypeToStorageMode()) { it.setFileToOpen(asset) }
    }

    override fun onFolderOpen(asset: FolderAsset) {
        findViewById<NomadNavigationBottomBar>(R.id.bottom_navigation)
                .apply { setCurrentItem(filesTabIndex, false) }
        // The storage mode comes from the folder's resource URI, while onFileOpen reads it from
        // the asset's storageType.
        val storageMode = extractStorageTypeFromResourceUri(asset.resourceUri).storageTypeToStorageMode()
        showFileList(storageMode) { it.openDirectory(asset) }
    }

    override fun onSharedWithMeClicked() { showSharedWithMe() }
    override fun onSharedClicked() { showShared() }
    override fun onHomeClicked() { showFileList(StorageMode.HOME) }
    override fun onDropboxClicked() { showFileList(StorageMode.DROPBOX) }
    override fun onGoogleDriveClicked() { showFileList(StorageMode.GOOGLE_DRIVE) }

    private fun onFilesTabClicked() {
        val filesStorageMode = viewModel.filesStorageMode
        // The last storage mode kept in the view model decides the view; the two shared modes have
        // their own tabs, and every other mode opens the file list.
        when (filesStorageMode) {
            StorageMode.SHARED_WITH_ME -> showSharedWithMe()
            StorageMode.SHARED -> showShared()
            else -> showFileList(filesStorageMode)
        }
    }

    private fun onMeasureTabClicked() { viewModel.open(Tab.Measure) }
    private fun onAccountsTabClicked() {
        supportActionBar?.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME)
        viewModel.open(Tab.Account)
    }

    private fun showShared() { viewModel.open(Tab.Shared) }
    /**
     * The default no-op callback lets plain tab switches reuse this path; the callback travels
     * inside ExecutionPayload.
     */
    private fun showFileList(storageMode: StorageMode, afterAttachedAction: (FileListFragment) -> Unit = {}) {
        viewModel.open(Tab.Files(storageMode, ExecutionPayload(afterAttachedAction)))
    }

    private fun showSharedWithMe() { viewModel.open(Tab.SharedWithMe()) }
    override fun onSupportNavigateUp(): Boolean {
        // Up navigation takes the same path as back, so the foreground fragment decides what
        // happens.
        onBackPressed()
        return true
    }

    // Structural actions go to the dispatcher, refresh actions are applied to the current fragment.
    private fun rerouteTabActionsToDispatcher() {
        viewModel.tabActionsLiveData.observe(this, Observer {
            it.contentIfNotHandled
                    ?.let { tabAction -> transformToFragmentAction(tabAction) }
                    ?.apply {
                        // Action types other than these four are dropped without effect.
                        if (this is TabFragmentAction.Open || this is TabFragmentAction.OpenInitial || this is TabFragmentAction.Reopen) {
                            tabsFragmentDispatcher.onStructuralFragmentAction(this)
                        } else if (this is TabFragmentAction.Refresh) {
                            refreshFragment(tab)
                        }
                    }
        })
    }

    private fun refreshFragment(tab: Tab) {
        // Only a files refresh has an effect; the cast throws ClassCastException if the foreground
        // fragment is not a FileListFragment.
        when (tab) {
            is Tab.Files -> (getCurrentFragment() as FileListFragment).changeStorageMode(tab.storageMode)
            else -> {}
        }
    }

    /**
     * Reopen actions get an onAttach callback built from the reopened tab and this activity; the
     * cast assumes a TabAction.Reopen always converts to TabFragmentAction.Reopen.
     */
    private fun transformToFragmentAction(tabAction: TabAction): TabFragmentAction =
            if (tabAction is TabAction.Reopen) {
                (tabAction.toFragmentAction() as TabFragmentAction.Reopen)
                        .copy(onAttach = onAttachActionFactory.createOnAttach(tabAction.tabToReopen, this))
            } else tabAction.toFragmentAction()


    fun showBottomNavigationBar() { findViewById<View>(R.id.bottom_navigation).showAnimated() }
    /**
     * Returning the animator lets callers chain or listen to the hide animation.
     */
    fun hideBottomNavigationBar(): ViewPropertyAnimator = findViewById<View>(R.id.bottom_navigation).hideAnimated()

    private fun cleanupActionBar() {
        supportActionBar?.let {
            it.navigationMode = ActionBar.NAVIGATION_MODE_STANDARD
            it.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME)
        }
    }

    /**
     * Returns null for any fragment other than AccountFragment, and also when its
     * "DetailsFragment" child is missing or is not a StatusFragment.
     */
    private fun getStatusChildFragment(fragment: Fragment): StatusFragment? {
        var result: StatusFragment? = null
        if (fragment is AccountFragment) {
            val tag = "DetailsFragment"
            result = fragment.childFragmentManager.findFragmentByTag(tag) as? StatusFragment?
        }
        return result
    }
}
