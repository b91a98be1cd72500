/*
 * Runs the account screen as a master-detail container that holds a menu child fragment and at
 * most one details child fragment, each found again by its tag in the child fragment manager. On
 * phones the details fragment replaces the menu in the single container. On tablets the two sit
 * side by side, split by a guideline that can collapse to give the details pane the whole layout.
 * Every resume rewires what recreation drops: toolbar hooks, missing fragments, guideline position
 * and presenters. Menu clicks build a wired details fragment and swap it in, and dialog callbacks
 * handle sign-out and clearing of the local file cache.
 */
package net.bririvex.nomad.account

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.transition.Transition

import javax.inject.Inject

import net.bririvex.genericutils.connectivity.NetworkState
import net.bririvex.nomad.R
import net.bririvex.nomad.account.about.AboutFragment
import net.bririvex.nomad.account.announcements.AnnouncementsFragment
import net.bririvex.nomad.account.announcements.AnnouncementsPresenter
import net.bririvex.nomad.account.feedback.FeedbackFragment
import net.bririvex.nomad.account.feedback.FeedbackPresenter
import net.bririvex.nomad.account.help.HelpFragment
import net.bririvex.nomad.account.help.HelpFragmentCommunicator
import net.bririvex.nomad.account.help.HelpPresenter
import net.bririvex.nomad.account.menu.MenuFragment
import net.bririvex.nomad.account.menu.MenuPresenter
import net.bririvex.nomad.account.menu.OnMenuClickListener
import net.bririvex.nomad.account.privacy.PrivacyFragment
import net.bririvex.nomad.account.privacy.PrivacyPresenter
import net.bririvex.nomad.account.toolbar.ToolbarCommunicator
import net.bririvex.nomad.account.toolbar.ToolbarInitializer
import net.bririvex.nomad.app.BririvexApp
import net.bririvex.nomad.data.async.FileCache
import net.bririvex.nomad.data.async.IClearCacheListener
import net.bririvex.nomad.data.component.injectDependencies
import net.bririvex.nomad.data.metrics.MetricsEventHandler
import net.bririvex.nomad.database.LocalFilesDataSource
import net.bririvex.nomad.login.SSOLoginActivity
import net.bririvex.nomad.main.TabsActivity
import net.bririvex.nomad.session.Session
import net.bririvex.nomad.session.clearGuestSession
import net.bririvex.nomad.session.signOut
import net.bririvex.nomad.status.StatusFragment
import net.bririvex.nomad.tour.WelcomeTourWrapperActivity
import net.bririvex.utils.ActivityUtils
import net.bririvex.utils.MiscUtils
import net.bririvex.utils.ToastCreator
import net.bririvex.utils.extensions.moveGuideline
import net.bririvex.vwdialogmanager.DialogUtils
import net.bririvex.vwdialogmanager.VWDialogBuilder
import net.bririvex.widget.dialog.DialogInterfaces

/**
 * Acts as the menu's click target, the toolbar and help communicator for its children, and the
 * receiver of the logout and clear-cache dialog answers and of the cache-cleared callback.
 */
class AccountFragment : Fragment(), OnMenuClickListener, TabsActivity.ActivityActionsListener,
        TabsActivity.FragmentUIStateListener, DialogInterfaces.IClearCacheFilesDialog, IClearCacheListener,
        DialogInterfaces.ILogoutDialog, ToolbarCommunicator, HelpFragmentCommunicator {

    /**
     * Set by injectDependencies in onCreate and read only when clearing the file cache, so it is
     * filled long before any dialog answer can arrive.
     */
    @Inject
    lateinit var filesDataSource: LocalFilesDataSource

    /**
     * Only changes the layout on tablets, and survives recreation through fullScreenKey.
     */
    private var isFullScreen = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        injectDependencies(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_account, container, false)
    }

    /**
     * This runs before onResume, so setupFullscreen sees the restored flag and puts the guideline
     * back where it was.
     */
    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
        savedInstanceState?.let {
            isFullScreen = savedInstanceState.getBoolean(fullScreenKey)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean(fullScreenKey, isFullScreen)
    }

    /**
     * Toolbar wiring comes first for an already present details fragment. setupFragments may then
     * add the menu or a default details fragment, which arrive already wired by their builders.
     * setPresenters finally gives a fresh presenter to whatever details fragment the manager
     * holds.
     */
    override fun onResume() {
        super.onResume()
        setToolbarCommunicator()
        setupFragments()
        setupFullscreen()
        setPresenters()
    }

    override fun onPause() {
        super.onPause()
        // Drops the cache callback while paused; positiveClearCacheFilesButton registers it again
        // for the next clear.
        FileCache.getInstance(this).unregisterListener()
    }

    private fun setupFragments() {
        if (isTablet) {
            setupTabletFragments()
        } else {
            setupPhoneFragments()
        }
    }

    /**
     * Both fragments share container 1 on a phone, so the menu is added only when no details
     * fragment is showing there.
     */
    private fun setupPhoneFragments() {
        if (detailsFragment == null) {
            addMenuFragment()
        }
    }

    /**
     * On a tablet the menu is always ensured, and an empty details pane gets About for guests and
     * Status for everyone else.
     */
    private fun setupTabletFragments() {
        addMenuFragment()
        if (detailsFragment == null) {
            addDetailsFragment(defaultFragment)
        }
    }

    private val defaultFragment: Fragment
        get() = if (Session.type === Session.Type.GUEST) {
            buildAboutFragment()
        } else {
            buildStatusFragment()
        }

    private fun setMenuFragmentClickListener() {
        menuFragment?.let { menuFragment ->
            menuFragment.setMenuClickListener(this)
        }
    }

    private val menuFragment: MenuFragment?
        get() = childFragmentManager.findFragmentByTag(menuFragmentTag) as? MenuFragment

    private val detailsFragment: Fragment?
        get() = childFragmentManager.findFragmentByTag(detailsFragmentTag)

    /**
     * About and Status are skipped because no presenter is needed for them: buildAboutFragment
     * sets none, and buildStatusFragment passes no presenterInit. Any other details type not
     * listed throws IllegalStateException.
     */
    private fun setPresenters() {
        val fragment = detailsFragment
        if (fragment !is AboutFragment && fragment !is StatusFragment) {
            fragment?.let {
                addPresenter(fragment) { baseView ->
                    when (fragment) {
                        is AnnouncementsFragment ->
                            announcementsPresenterInit(baseView)
                        is FeedbackFragment ->
                            FeedbackPresenter(baseView as AccountContracts.FeedbackContract.View)
                        is HelpFragment ->
                            HelpPresenter(baseView as AccountContracts.HelpContract.View)
                        is PrivacyFragment ->
                            PrivacyPresenter(baseView as AccountContracts.PrivacyContract.View)
                        else -> throw IllegalStateException("Reached unexpected fragment option.")
                    }
                }
            }
        }
    }

    private fun setToolbarCommunicator() {
        detailsFragment?.let {
            addToolbarCommunicator(it, this)
        }
    }

    /**
     * A missing menu is built with its presenter, and the transaction is executed at once so the
     * tag lookup in setMenuFragmentClickListener finds it. An existing menu only gets a new
     * presenter. Either way the click listener is set again.
     */
    private fun addMenuFragment() {
        val fragment = menuFragment
        if (fragment == null) {
            childFragmentManager.beginTransaction()
                    .add(R.id.fragment_container_1, buildMenuFragment(), menuFragmentTag)
                    .commit()
            childFragmentManager.executePendingTransactions()
        } else {
            addPresenter(fragment) { baseView -> menuPresenterInit(baseView) }
        }
        setMenuFragmentClickListener()
    }

    /**
     * Replacing container 1 on a phone removes the menu too, until returnToMenu adds it back.
     * Executing pending transactions makes the details tag lookup see the new fragment straight
     * away.
     */
    private fun addDetailsFragment(fragment: Fragment) {
        val containerResId = if (isTablet) R.id.fragment_container_2 else R.id.fragment_container_1
        childFragmentManager.beginTransaction()
                .replace(containerResId, fragment, detailsFragmentTag)
                .commit()
        childFragmentManager.executePendingTransactions()
    }

    /**
     * Only reached from returnToMenu, which onBackPressed calls only while a details fragment
     * exists. The commit is flushed by executePendingTransactions in addMenuFragment when the menu
     * is re-added.
     */
    private fun removeDetailsFragment() = childFragmentManager.beginTransaction()
            .remove(detailsFragment!!)
            .commit()

    private val isTablet: Boolean
        get() = resources.getBoolean(R.bool.is_tablet)

    private fun buildMenuFragment(): MenuFragment {
        val fragment = MenuFragment()
        addPresenter(fragment) { baseView -> menuPresenterInit(baseView) }
        return fragment
    }

    /**
     * About gets no presenter, only the toolbar communicator.
     */
    private fun buildAboutFragment(): AboutFragment {
        val fragment = AboutFragment()
        addToolbarCommunicator(fragment, this)

        return fragment
    }

    /**
     * Announcements also gets this fragment as its help communicator, which lets it call
     * showHelpForPhotogrammetry.
     */
    private fun buildAnnouncementsFragment(): AnnouncementsFragment {
        val fragment = AnnouncementsFragment()
        build(fragment,
                presenterInit = { baseView -> announcementsPresenterInit(baseView) },
                additionalInitialization = { fragment.helpFragmentCommunicator = this })
        return fragment
    }

    /**
     * The flag reaches setWebViewUrl and picks the page. Menu clicks pass false;
     * showHelpForPhotogrammetry passes true.
     */
    private fun buildHelpFragment(shouldShowPhotogrammetryHelp: Boolean): HelpFragment {
        val fragment = HelpFragment()
        build(fragment, presenterInit = { baseView ->
            HelpPresenter(baseView as AccountContracts.HelpContract.View)
        },
                additionalInitialization = { fragment.setWebViewUrl(shouldShowPhotogrammetryHelp, resources) })
        return fragment
    }

    private fun buildPrivacyFragment(): PrivacyFragment {
        val fragment = PrivacyFragment()
        build(fragment, presenterInit = { baseView ->
            PrivacyPresenter(baseView as AccountContracts.PrivacyContract.View)
        })
        return fragment
    }

    private fun buildFeedbackFragment(): FeedbackFragment {
        val fragment = FeedbackFragment()
        build(fragment, presenterInit = { baseView ->
            FeedbackPresenter(baseView as AccountContracts.FeedbackContract.View)
        })
        return fragment
    }

    private fun buildStatusFragment(): StatusFragment {
        // The page URL is the default base URL followed by /portal/webview/. The interaction
        // listener is the hosting activity cast to TabsActivity, so any other host throws
        // ClassCastException.
        val fragment = StatusFragment.newInstance("${MiscUtils.getDefaultBaseUrl()}/portal/webview/")
        build(fragment, additionalInitialization = {
            fragment.setRetainInstance(true)
            fragment.setInteractionListener(requireActivity() as TabsActivity)
        }, toolbarCommunicator = this)
        return fragment
    }

    /**
     * The presenter is injected through the app component after construction. The cast throws if
     * the view does not implement MenuContract.View.
     */
    private fun menuPresenterInit(baseView: AccountContracts.BaseView): MenuPresenter {
        val presenter = MenuPresenter(baseView as AccountContracts.MenuContract.View)
        BririvexApp.get(activity).component().injectController(presenter)
        return presenter
    }

    /**
     * Shared by setPresenters and buildAnnouncementsFragment, so both paths yield an injected
     * presenter.
     */
    internal fun announcementsPresenterInit(baseView: AccountContracts.BaseView): AnnouncementsPresenter {
        val presenter = AnnouncementsPresenter(baseView as AccountContracts.AnnouncementsContract.View)
        BririvexApp.get(activity).component().injectController(presenter)
        return presenter
    }

    private fun toggleFullscreen() {
        isFullScreen = !isFullScreen
        setupFullscreen()
    }

    /**
     * Phones keep their layout. On tablets the guideline goes to 0 when full screen and to 0.3
     * otherwise, so a toggle from false to true moves it from 0.3 to 0.
     */
    private fun setupFullscreen() {
        if (!isTablet) {
            return
        }
        val percentage = if (isFullScreen) 0f else 0.3f
        moveGuideline(percentage)
    }

    /**
     * Does nothing while the view is null. The transition listener relayouts the details pane once
     * the move finishes.
     */
    private fun moveGuideline(percent: Float) {
        val constraintLayout = view?.findViewById<ConstraintLayout>(R.id.account_frame_layout)
        constraintLayout?.let {
            val context = requireContext()
            constraintLayout.moveGuideline(percent, context,
                    R.layout.fragment_account, R.id.guideline, fullscreenTransitionListener)
        }
    }

    private fun returnToMenu() {
        removeDetailsFragment()
        addMenuFragment()
    }

    /**
     * Back steps out in this order: from details to menu on a phone, then out of full screen, and
     * only then sends the task to the background instead of finishing it.
     */
    override fun onBackPressed() {
        if (!isTablet && detailsFragment != null) {
            returnToMenu()
        } else if (isFullScreen) {
            toggleFullscreen()
        } else {
            requireActivity().moveTaskToBack(true)
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        menuFragment?.onWindowFocusChanged()
    }

    /**
     * Detaches both children in one transaction when the tab leaves the screen.
     */
    override fun onDetachedFromUI() {
        val menuFragment = menuFragment
        val detailsFragment = detailsFragment
        val transaction = childFragmentManager.beginTransaction()
        if (menuFragment != null) {
            transaction.detach(menuFragment)
        }
        if (detailsFragment != null) {
            transaction.detach(detailsFragment)
        }
        transaction.commit()
    }

    /**
     * On a phone exactly one child is re-attached: the menu when no details fragment exists,
     * otherwise the details. On a tablet both are attached, as after any resume
     * setupTabletFragments has made sure both exist.
     */
    override fun onAttachedToUI() {
        setupFullscreen()
        val detailsFragment = detailsFragment
        val transaction = childFragmentManager.beginTransaction()
        if (detailsFragment == null || isTablet) {
            transaction.attach(menuFragment!!)
        }
        if (detailsFragment != null || isTablet) {
            transaction.attach(detailsFragment!!)
        }
        transaction.commit()
    }

    /**
     * The metric is tracked first. Online, a confirmation is shown and a yes arrives at
     * positiveLogoutButton. Offline, the user is signed out at once without asking.
     */
    override fun onSignOutClicked() {
        MetricsEventHandler.trackEvent("USER_ACTION_Android", "file_list_menu", "sign_out_button_clicked", 0)
        if (NetworkState.isOnline()) {
            DialogUtils.showConfirmationDialog(
                    childFragmentManager,
                    true,
                    getString(R.string.filelist_logout_question),
                    DialogInterfaces.ILogoutDialog::class.java)
        } else {
            signOut(requireActivity())
        }
    }

    /**
     * The guest session is cleared before the login activity starts with SSOLoginStarted set to
     * true.
     */
    override fun onSignInClicked() {
        clearGuestSession()
        val bundle = Bundle()
        bundle.putBoolean("SSOLoginStarted", true)
        ActivityUtils.startSingleTopActivityWithExtras(requireActivity(), SSOLoginActivity::class.java, bundle)
    }

    override fun onTourClicked() {
        startActivity(Intent(requireContext(), WelcomeTourWrapperActivity::class.java))
    }

    /**
     * A yes answer reaches positiveClearCacheFilesButton through the IClearCacheFilesDialog
     * interface.
     */
    override fun onClearLocalFilesClicked() {
        VWDialogBuilder()
                .setFragmentManager(childFragmentManager)
                .setParentIsFragment(true)
                .setDialogMessage(BririvexApp.getAppContext()
                        .getString(R.string.filelist_clear_cache_dlg))
                .setPositiveButtonTextId(android.R.string.yes)
                .setNegativeButtonTextId(android.R.string.no)
                .setListenersInterface(DialogInterfaces.IClearCacheFilesDialog::class.java)
                .show()
    }

    /**
     * Each menu item builds a new, already wired fragment that replaces the current details
     * fragment.
     */
    override fun onAboutClicked() {
        addDetailsFragment(buildAboutFragment())
    }

    override fun onFeedbackClicked() {
        addDetailsFragment(buildFeedbackFragment())
    }

    override fun onHelpClicked() {
        addDetailsFragment(buildHelpFragment(false))
    }

    override fun onPrivacyClicked() {
        addDetailsFragment(buildPrivacyFragment())
    }

    override fun onAnnouncementsClicked() {
        addDetailsFragment(buildAnnouncementsFragment())
    }

    override fun onStatusClicked() {
        addDetailsFragment(buildStatusFragment())
    }

    /**
     * The listener is registered before clear starts, so completion reaches onFileCacheCleared
     * here.
     */
    override fun positiveClearCacheFilesButton(dialog: DialogInterface?, args: Bundle?) {
        val fileCache = FileCache.getInstance(this)
        fileCache.registerListener(this)
        fileCache.clear(filesDataSource)
    }

    /**
     * Unregisters first, so this is the only callback for this clear, then tells the user.
     */
    override fun onFileCacheCleared() {
        FileCache.getInstance(this).unregisterListener()
        ToastCreator.showToast(resources,
                R.string.on_cache_cleared_message)
    }

    override fun positiveLogoutButton(dialog: DialogInterface?, args: Bundle?) {
        signOut(requireActivity())
    }

    /**
     * Matches setupFullscreen, which ignores the flag on phones.
     */
    override fun shouldShowFullscreenButton() = isTablet

    override fun onFullscreenButtonPressed() {
        toggleFullscreen()
    }

    /**
     * After the guideline animation the details view is asked to lay out again for its new pane
     * size.
     */
    private val fullscreenTransitionListener = object : Transition.TransitionListener {
        override fun onTransitionStart(transition: Transition) {}
        override fun onTransitionEnd(transition: Transition) {
            detailsFragment?.let { fragment ->
                val oldView = fragment.view
                oldView?.requestLayout()
            }
        }

        override fun onTransitionCancel(transition: Transition) {}
        override fun onTransitionPause(transition: Transition) {}
        override fun onTransitionResume(transition: Transition) {}
    }

    /**
     * Highlights Help in the menu so the selection matches the help page shown with the
     * photogrammetry flag set.
     */
    override fun showHelpForPhotogrammetry() {
        menuFragment?.setButtonSelected(R.id.help_button)
        addDetailsFragment(buildHelpFragment(true))
    }

    // Wires presenter and toolbar communicator into a details fragment, then runs extra setup.
    private fun build(
            fragment: Fragment,
            presenterInit: ((AccountContracts.BaseView) -> AccountContracts.BasePresenter)? = null,
            additionalInitialization: () -> Unit = {},
            toolbarCommunicator: ToolbarCommunicator = this
    ) {
        // The presenter is set before the toolbar and the extra setup run, so those steps see a
        // fragment that already has its presenter.
        presenterInit?.let { addPresenter(fragment, it) }
        addToolbarCommunicator(fragment, toolbarCommunicator)
        additionalInitialization()
    }

    private fun addPresenter(
            fragment: Fragment,
            presenterInit: (AccountContracts.BaseView) -> AccountContracts.BasePresenter
    ) {
        // Throws ClassCastException if the fragment does not implement BaseView. The factory gets
        // that same view, and its result is handed back to it.
        val baseView = fragment as AccountContracts.BaseView
        baseView.setPresenter(presenterInit(baseView))
    }

    private fun addToolbarCommunicator(fragment: Fragment, toolbarCommunicator: ToolbarCommunicator) {
        // Fragments without a toolbar are left unchanged.
        if (fragment is ToolbarInitializer) {
            fragment.toolbarCommunicator = toolbarCommunicator
        }
    }

    /**
     * The two tags are the only way the child fragments are found again after recreation.
     * fullScreenKey names the saved full-screen flag.
     */
    companion object {
        const val detailsFragmentTag = "DetailsFragment"
        const val menuFragmentTag = "MenuFragment"
        const val fullScreenKey = "FullScreenKey"
    }
}
