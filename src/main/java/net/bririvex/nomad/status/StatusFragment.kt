/*
 * Hosts a web page that shows job status and switches between online and offline modes from events
 * posted by a view model. Each start prepares the toolbar, shows a spinner, activates the view
 * model and subscribes again to its event stream. Stopping deactivates the view model, and a
 * finishing activity also tells it to finish. The page reports back through URLs: the ready URL
 * opens the status dialog, hides the spinner and replays current jobs into the page, while other
 * URLs clear finished jobs or ask the view model to resolve a clicked file. That file's result
 * comes back as another event and goes to the listener.
 */
package net.bririvex.nomad.status

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import kotlin.Pair
import net.bririvex.nomad.R
import net.bririvex.nomad.account.AccountContracts
import net.bririvex.nomad.account.toolbar.ToolbarCommunicator
import net.bririvex.nomad.account.toolbar.ToolbarInitializer
import net.bririvex.nomad.data.api.retrofit.models.jobs.Job
import net.bririvex.nomad.jobs.CurrentJobsState
import net.bririvex.nomad.main.OnFragmentViewInteractionListener
import net.bririvex.nomad.notifications.data.jobs.JobEventData
import net.bririvex.nomad.share.BaseWebFragment
import net.bririvex.nomad.share.WebViewCookieHandler
import net.bririvex.utils.ShareJsonComposer
import net.bririvex.utils.ToastCreator
import net.bririvex.utils.extensions.findViewById

class StatusFragment : BaseWebFragment(), AccountContracts.StatusContract.View, ToolbarInitializer {
    override var toolbarCommunicator: ToolbarCommunicator? = null
    private val webViewReadyUrl: String by lazy { getString(R.string.web_view_ready_url ) }
    private val viewFileUrl: String by lazy { getString(R.string.view_file_url) }
    private val clearFinishedUrl: String by lazy { getString(R.string.clear_finished_url) }
    /**
     * Created on first access and scoped to this fragment through ViewModelProviders.
     */
    private val viewModel: StatusViewModel by lazy { ViewModelProviders.of(this).get(StatusViewModel::class.java) }

    private var listener: OnFragmentViewInteractionListener?  = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Keeps this fragment instance, and with it the lazy values above, when the activity is
        // recreated for a configuration change.
        retainInstance = true
        return inflater.inflate(R.layout.fragment_status, container, false)
    }

    override fun onStart() {
        super.onStart()

        val offlineMessage = findViewById<TextView>(R.id.offline_message)
        offlineMessage.text = getString(R.string.offline_message_status)

        setupToolbar()
        showProgressSpinner()

        viewModel.onViewActive()
        // Observers stay registered until the owner is destroyed, so without this each restart
        // would add another observer and every event would be handled more than once.
        viewModel.statusEventsLiveData.removeObservers(this)
        viewModel.statusEventsLiveData.observe(this, Observer { event ->
            // The content is consumed once, so it is read a single time
            when(val content = event.contentIfNotHandled) {
                is StatusEvent.Online -> {
                    // The cookie handler runs only while the fragment is attached to an activity.
                    activity?.run {
                        WebViewCookieHandler.handleSessionCookie()
                    }
                    showOnlineMode(offlineMessage)
                    // The spinner shown by loadUrl stays until the page posts its ready URL.
                    loadUrl()

                }
                is StatusEvent.Offline -> {
                    showOfflineMode(offlineMessage)
                }
                is StatusEvent.Error -> {
                    showErrorToast()
                }
                is StatusEvent.JobProgressReceived -> {
                    onJobProgress(content.jobsPair)
                }
                is StatusEvent.FileAvailable -> {
                    listener?.onFileOpen(content.asset)
                }
                is StatusEvent.FolderAvailable -> {
                    listener?.onFolderOpen(content.asset)
                }
                is StatusEvent.FileNotAvailable -> {
                    showFileDoesNotExistToast()
                }
                else -> { /*No work*/ }
            }
        })

    }

    override fun onStop() {
        super.onStop()
        viewModel.onViewInactive()
        // The finish call is made only when the activity is really going away, not on a
        // configuration change.
        if (requireActivity().isFinishing)
            viewModel.onViewFinishing()
    }

    /**
     * Execute the final preparations when WebView is created but before it is shown to the user
     */
    private fun onWebViewLoaded() {
        hideProgressSpinner()
        // Replays jobs tracked before the page was ready, so it shows current progress at once
        // instead of waiting for the next event.
        for (item in CurrentJobsState.getInstance().list) {
            onJobProgress(item)
        }
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    /**
     * The checks run in order, so a URL containing the ready string wins even if it also ends with
     * the clear string. Clearing needs an exact suffix while the other two match anywhere, and a
     * URL matching none is ignored.
     */
    override fun handleDialogEvents(url: String, jsonData: String) {
        if(url.contains(webViewReadyUrl)) {
            openWebDialog(BaseWebFragment.WebViewDialog.STATUS_DIALOG, jsonData)
            onWebViewLoaded()
        } else if (url.endsWith(clearFinishedUrl)) {
            CurrentJobsState.getInstance().clearFinishedJobsList()
        } else if (url.contains(viewFileUrl)) {
            viewModel.onUrlClicked(url)
        }
    }

    /**
     * Used for both live events and replayed jobs; the pair is serialized to JSON and handed to
     * the page's publishProgressEvent function.
     */
    override fun onJobProgress(jobPair: Pair<JobEventData, Job>) {
        val jsonString = ShareJsonComposer.composeJsonForServer(jobPair)
        executeJSFunction("publishProgressEvent", jsonString)
    }

    /**
     * Until this is set, and again after detach, file and folder events are dropped.
     */
    internal fun setInteractionListener(listener: OnFragmentViewInteractionListener) {
        this.listener = listener
    }

    private fun loadUrl() {
        showProgressSpinner()
        // Reads the key written by newInstance; a fragment built without it gets null here.
        val url = arguments?.getString("url_to_load")
        webView?.loadUrl(url)
    }

    private fun setupToolbar() {
        val title = resources.getString(R.string.tab_status)
        // The up button is shown only on layouts not flagged as tablet.
        val showUpButton = !resources.getBoolean(R.bool.is_tablet)

        setup(findViewById<Toolbar>(R.id.toolbar), activity as AppCompatActivity, title, showUpButton)
    }

    private fun showFileDoesNotExistToast() {
        val toast = Toast.makeText(activity, getString(R.string.status_file_does_not_exist), Toast.LENGTH_LONG)
        // Lifts the toast 200 pixels above the bottom edge.
        toast.setGravity(Gravity.BOTTOM, 0, 200)
        toast.show()
    }

    private fun showErrorToast() {
        ToastCreator.showToast(resources, R.string.filelist_empty_comm_error)
    }



    companion object {

        /**
         * Stores the URL under the key loadUrl reads, alongside an empty json_data_key entry.
         */
        @JvmStatic
        fun newInstance(url : String) =
            StatusFragment().apply {
                arguments = Bundle().apply {
                    putString("json_data_key", "")
                    putString("url_to_load", url)
                }
            }
    }
}
