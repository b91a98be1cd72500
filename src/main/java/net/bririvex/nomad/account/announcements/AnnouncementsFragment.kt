/*
 * Shows the user's announcements in a list split into a "new" and an "old" section, with two
 * buttons to switch between them. Each onResume sets up the toolbar, activates the presenter,
 * builds a fresh adapter over the fragment-owned announcementsMap and asks the presenter for a
 * refresh. Results come back through the setupViewsFor... callbacks, which store each list under
 * its header string and tell whatever adapter is attached. The chosen section is kept in the saved
 * state, and the presenter calls back to show dialogs, start integrations, open help or toggle the
 * offline view.
 */
package net.bririvex.nomad.account.announcements

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import java.util.HashMap
import net.bririvex.nomad.R
import net.bririvex.nomad.account.AccountContracts
import net.bririvex.nomad.account.help.HelpFragmentCommunicator
import net.bririvex.nomad.account.toolbar.ToolbarCommunicator
import net.bririvex.nomad.account.toolbar.ToolbarInitializer
import net.bririvex.nomad.app.BririvexApp
import net.bririvex.nomad.data.api.retrofit.models.notification.Announcement
import net.bririvex.nomad.data.api.retrofit.models.notification.AnnouncementsList
import net.bririvex.nomad.main.AnnouncementsRequestView
import net.bririvex.utils.extensions.findViewById
import net.bririvex.vwdialogmanager.VWDialogBuilder
import net.bririvex.widget.dialog.DialogInterfaces

class AnnouncementsFragment : Fragment(), AccountContracts.AnnouncementsContract.View,
    View.OnTouchListener, ToolbarInitializer, AnnouncementsRequestView {


    /**
     * Set only through setPresenter, and every use is null-safe, so without a presenter the screen
     * still builds but never requests data.
     */
    private var presenter: AccountContracts.AnnouncementsContract.Presenter? = null
    /**
     * True means the "new" section is shown; setupListView and onTouch read it, and it survives
     * recreation through currentSectionKey.
     */
    private var isInNewAnnouncementsSection = true
    override var toolbarCommunicator: ToolbarCommunicator? = null
    var helpFragmentCommunicator: HelpFragmentCommunicator? = null
    /**
     * Keyed by the localized header string, so a later result for the same section replaces the
     * earlier list; the same map instance is handed to every adapter built in setupListView.
     */
    private val announcementsMap = HashMap<String, MutableList<Announcement>>()
    private val currentSectionKey = "currentSectionKey"

    override fun setup(toolbar: Toolbar, activity: AppCompatActivity, title: String, hasUpNavigation: Boolean) {
        super<ToolbarInitializer>.setup(toolbar, activity, title, hasUpNavigation)
    }

    /**
     * Returns null while the list has no adapter yet or holds an adapter of another type, so every
     * caller uses a safe call.
     */
    private fun getAdapter(): AnnouncementsAdapter? {
        val contentView = findViewById<ListView>(R.id.announcementsListView)
        return when (contentView.adapter) {
            is AnnouncementsAdapter -> contentView.adapter as AnnouncementsAdapter
            else -> null
        }
    }

    /**
     * The cast throws ClassCastException if any presenter other than an announcements presenter is
     * passed.
     */
    override fun setPresenter(presenter: AccountContracts.BasePresenter) {
        this.presenter = presenter as AccountContracts.AnnouncementsContract.Presenter
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_announcements, container, false)
    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
        if (savedInstanceState != null) {
            isInNewAnnouncementsSection = savedInstanceState.getBoolean(currentSectionKey)
            // The restored flag is what setupListView uses on the next onResume; the adapter call
            // here only has an effect if the list already has an adapter.
            if (!isInNewAnnouncementsSection) {
                val adapter = getAdapter()
                adapter?.switchToOldAnnouncementsSection()
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean(currentSectionKey, isInNewAnnouncementsSection)
    }

    /**
     * The presenter is activated before setupListView because setupListView triggers the refresh
     * whose results the view must be registered to receive.
     */
    override fun onResume() {
        super.onResume()
        setupToolbar()
        presenter?.onViewActive()
        setupListView()
    }

    override fun onPause() {
        // Deactivating before super.onPause stops network and announcement callbacks from reaching
        // the view once it is no longer active.
        presenter?.onViewInactive()
        super.onPause()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        val adapter = getAdapter()
        adapter?.clear()
    }

    override fun onDetach() {
        super.onDetach()
        helpFragmentCommunicator = null
    }

    private fun setupToolbar() {
        val title: String = resources.getString(R.string.announcements)
        // Up navigation is shown on phones and hidden on tablets.
        val displayUpNavigation: Boolean = !resources.getBoolean(R.bool.is_tablet)

        this.setup(
            findViewById<Toolbar>(R.id.toolbar),
            activity as AppCompatActivity,
            title,
            displayUpNavigation
        )
    }

    /**
     * Runs on every onResume, so each resume replaces the adapter with a new one that shares
     * announcementsMap and starts in its loading state.
     */
    private fun setupListView() {
        val context = requireActivity()
        val adapter =
            AnnouncementsAdapter(
                context.baseContext,
                context.layoutInflater,
                announcementsMap,
                presenter
            )
        adapter.onDataLoading()

        // Results for this request land in announcementsMap even if they arrive before the adapter
        // below is attached, and the new adapter reads that same map.
        presenter?.refreshAnnouncementsList()
        findViewById<ListView>(R.id.announcementsListView).adapter = adapter
        adapter.notifyDataSetChanged()

        val newButton = findViewById<Button>(R.id.new_button)
        val oldButton = findViewById<Button>(R.id.old_button)
        // Only the current section's button is marked here; the other button is cleared by onTouch
        // when the user switches.
        if (isInNewAnnouncementsSection) {
            setViewSelected(newButton, true)
            adapter.switchToNewAnnouncementsSection()
        } else {
            setViewSelected(oldButton, true)
            adapter.switchToOldAnnouncementsSection()
        }
        // Touch listeners are used instead of click listeners, so switching reacts as soon as the
        // finger goes down.
        newButton?.setOnTouchListener(this)
        oldButton?.setOnTouchListener(this)
    }

    private fun setViewSelected(view: View?, isSelected: Boolean) {
        view?.isSelected = isSelected
        view?.isPressed = isSelected
    }

    /**
     * Modal info dialog shown after a Dropbox announcement is dismissed: back press and outside
     * taps cannot close it, only the OK button; the args bundle repeats the title and message
     * under "title" and "dismissed".
     */
    private fun showDropboxToPreferencesDialog(dismissMessage: String, title: String) {
        val bundle = Bundle()
        bundle.putString("title", title)
        bundle.putString("dismissed", dismissMessage)

        VWDialogBuilder()
            .setListenersInterface(DialogInterfaces.IDropboxToPreferencesDialog::class.java)
            .setFragmentManager(childFragmentManager)
            .setArgs(bundle)
            .setParentIsFragment(true)
            .setDialogTitle(title)
            .setDialogMessage(dismissMessage)
            .setCancelableOnBackPressed(false)
            .setCancelableOnOutsideTap(false)
            .setPositiveButtonTextId(R.string.ok_confirmation)
            .show()
    }

    /**
     * Same dialog as the Dropbox one, but bound to the Google Drive listener interface so a
     * different set of callbacks receives the button result.
     */
    private fun showGoogleDriveToPreferencesDialog(dismissMessage: String, title: String) {
        val bundle = Bundle()
        bundle.putString("title", title)
        bundle.putString("dismissed", dismissMessage)

        VWDialogBuilder()
            .setListenersInterface(DialogInterfaces.IGoogleDriveToPreferencesDialog::class.java)
            .setFragmentManager(childFragmentManager)
            .setArgs(bundle)
            .setParentIsFragment(true)
            .setDialogTitle(title)
            .setDialogMessage(dismissMessage)
            .setCancelableOnBackPressed(false)
            .setCancelableOnOutsideTap(false)
            .setPositiveButtonTextId(R.string.ok_confirmation)
            .show()
    }

    override fun setupViewsForNewAnnouncements(announcements: AnnouncementsList) {
        // The !! throws NullPointerException if the response has no announcements list.
        announcementsMap.put(
                resources.getString(R.string.new_notifications_header),
                announcements.announcements!!
            )
        getAdapter()?.setNewAnnouncementsLoaded(true, announcementsMap)
    }

    override fun setupViewsForOldAnnouncements(announcements: AnnouncementsList) {
        announcementsMap.put(
                resources.getString(R.string.previous_notifications_header),
                announcements.announcements!!
            )
        getAdapter()?.setOldAnnouncementsLoaded(true, announcementsMap)
    }

    //AnnouncementsContract.View implementation
    override fun showPreferencesDialog(announcement: Announcement) {
        // Two independent checks: an announcement whose code matches neither constant shows no
        // dialog, and a missing settings, title or dismissed text throws.
        if (announcement.code == DROPBOX_ANNOUNCEMENT_CODE) {
            showDropboxToPreferencesDialog(
                    announcement.settings!!.dismissed!!,
                    announcement.settings!!.title!!
                )
        }
        if (announcement.code == GOOGLE_DRIVE_ANNOUNCEMENT_CODE) {
            showGoogleDriveToPreferencesDialog(
                    announcement.settings!!.dismissed!!,
                    announcement.settings!!.title!!
                )
        }
    }

    override fun startIntegrationActivity(integrationIntent: Intent) {
        (requireActivity().application as BririvexApp).setStoragesDirty(true)
        startActivity(integrationIntent)
    }

    override fun showHelpForPhotogrammetry() {
        helpFragmentCommunicator?.showHelpForPhotogrammetry()
    }

    override fun switchToOnline() {
        // Going online requests fresh data and shows the list again.
        presenter?.refreshAnnouncementsList()
        findViewById<TextView>(R.id.offline_text_view).visibility = View.GONE
        findViewById<ListView>(R.id.announcementsListView).visibility = View.VISIBLE

    }

    override fun switchToOffline() {
        findViewById<TextView>(R.id.offline_text_view).visibility = View.VISIBLE
        // INVISIBLE rather than GONE keeps the list's space in the layout while the offline text
        // shows.
        findViewById<ListView>(R.id.announcementsListView).visibility = View.INVISIBLE
    }

    /**
     * Runs for every touch event, not only taps. Any view other than new_button counts as the old
     * button. Example: touching "old" on ACTION_DOWN clears "new", sets the flag to false,
     * switches the adapter and highlights "old"; ACTION_UP repeats that and also calls
     * performClick. Returning true consumes every event, so performClick has to be called here by
     * hand.
     */
    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
        when (v?.id) {
            R.id.new_button -> {
                val oldButton = findViewById<View>(R.id.old_button)
                setViewSelected(oldButton, false)
                isInNewAnnouncementsSection = true
                getAdapter()?.switchToNewAnnouncementsSection()
            }

            else -> {
                val newButton = findViewById<View>(R.id.new_button)
                setViewSelected(newButton, false)
                isInNewAnnouncementsSection = false
                getAdapter()?.switchToOldAnnouncementsSection()
            }
        }

        setViewSelected(v, true)

        if (event != null && event.actionMasked == MotionEvent.ACTION_UP) {
            v?.performClick()
        }

        return true
    }


    companion object {
        /**
         * These values are compared with Announcement.code to choose the dialog or the action for
         * an announcement.
         */
        const val DROPBOX_ANNOUNCEMENT_CODE = "INTEGRATE_DROPBOX"
        const val GOOGLE_DRIVE_ANNOUNCEMENT_CODE = "INTEGRATE_GOOGLE_DRIVE"
        const val PHOTOGRAMMETRY_ANNOUNCEMENT_CODE = "PHOTOGRAM_JOB"
    }
}
