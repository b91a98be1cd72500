/*
 * Drives a status view by turning connectivity switches, job notifications and clicked asset links
 * into one-shot Event values on statusEventsLiveData. Going online first acquires user and session
 * cookies, and only then starts the notification stream and the job subscription. Going offline or
 * becoming inactive undoes those subscriptions. A clicked URL is decoded into an asset, fetched as
 * a file or a folder, and mapped to an availability event.
 */
package net.bririvex.nomad.status

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import io.reactivex.disposables.CompositeDisposable

import java.net.URLDecoder

import net.bririvex.ResourceUriComposer
import net.bririvex.architecture.events.Event
import net.bririvex.genericutils.connectivity.ConnectivityChangesConsumer
import net.bririvex.genericutils.connectivity.NetworkState
import net.bririvex.nomad.account.AccountContracts
import net.bririvex.nomad.data.api.APIClientFactory
import net.bririvex.nomad.data.api.Errors
import net.bririvex.nomad.data.api.retrofit.models.FileAsset
import net.bririvex.nomad.data.api.retrofit.models.FolderAsset
import net.bririvex.nomad.data.api.retrofit.models.jobs.Job
import net.bririvex.nomad.data.jobs.JobsManager
import net.bririvex.nomad.login.NomadLoginManager
import net.bririvex.nomad.notifications.NotificationStream
import net.bririvex.nomad.notifications.data.file.Asset
import net.bririvex.nomad.notifications.data.jobs.JobEventData
import net.bririvex.utils.NomadConstants
import net.bririvex.utils.NomadLogger
import net.bririvex.utils.models.ModelFactories

import retrofit2.Response

import rx.Observable

class StatusViewModel : ViewModel(), AccountContracts.StatusContract.Presenter, ConnectivityChangesConsumer {

    private val jobsManager by lazy { JobsManager() }
    /**
     * Holds the cookie request from switchToOnline, so clearing it in onViewInactive disposes a
     * pending request and a late result posts neither Online nor Error.
     */
    private val compositeDisposable: CompositeDisposable = CompositeDisposable()
    override val statusEventsLiveData = MutableLiveData<Event<StatusEvent>>()


    override fun onViewActive() {
        NetworkState.startMonitoring()
        NetworkState.addConsumer(this)
    }

    /**
     * Stops job and notification delivery, deregisters from network changes and drops any
     * in-flight cookie request. The stream is only paused here and is stopped in onViewFinishing.
     */
    override fun onViewInactive() {
        eventsUnsubscribe()
        NetworkState.removeConsumer(this)
        compositeDisposable.clear()
    }


    override fun onViewFinishing() {
        NotificationStream.getInstance().stop()
    }

    /**
     * Looks up the local Job by the event's numeric id and posts both together; a null event posts
     * nothing.
     */
    override fun onJobUpdate(jobEventData: JobEventData?) {
        val job = jobEventData?.id?.let { jobsManager.getJobForID(it.toInt()) }
        if (jobEventData != null) {
            statusEventsLiveData.value = Event(StatusEvent.JobProgressReceived(Pair(jobEventData, job!!)))
        }
    }

    /**
     * The list is walked back to front, so for [A, B, C] events are posted for C, then B, then A.
     * Each job fills both halves of the pair.
     */
    override fun onLatestRunningJobsLoaded(latestRunningJobs: List<Job>) {
        latestRunningJobs.reversed().forEach {
            statusEventsLiveData.value = Event(StatusEvent.JobProgressReceived(Pair(it, it)))
        }
    }

    override fun onJobCompleted(jobEventData: JobEventData?) {
        onJobUpdate(jobEventData)
    }


    override fun onJobsSubmissionCompleted(jobType: JobsManager.JobType?, submittedJobsCount: Int) {
        // not used
    }

    override fun onJobsSubmissionFailed(failedJobsNames: MutableList<String>?) {
        // not used
    }

    override fun onJobsSubmissionUnexpectedError(jobType: JobsManager.JobType?, message: String) {
        // not used
    }


    /**
     * The URL is percent-decoded as UTF-8 before parsing, so an encoded %20 becomes a space in the
     * asset path. Links whose parsed path is empty post no event at all.
     */
    fun onUrlClicked(url: String) {
        val decodedURL = URLDecoder.decode(url, "UTF-8")
        val assetData = ModelFactories.createAssetFromUrl(decodedURL)
        if (assetData.path.isNotEmpty()) {
            requestAsset(assetData)
                    .subscribe(
                            { proceedStatusEvent(it.body()) },
                            {
                                // Only a 404 reaches the view as FileNotAvailable; other failures
                                // are printed and reach the view as Error.
                                if (it is Errors.HttpClientErrorException && it.code == NomadConstants.NOT_FOUND) {
                                    statusEventsLiveData.value = Event(StatusEvent.FileNotAvailable)
                                } else {
                                    it.printStackTrace()
                                    statusEventsLiveData.value = Event(StatusEvent.Error)
                                }
                            }
                    )
        }
    }


    /**
     * Online is announced only after the cookies are acquired; a failure posts Error and leaves
     * notifications unsubscribed.
     */
    override fun switchToOnline() {
        val disposable = NomadLoginManager()
                .acquireUserAndSessionCookies()
                .subscribe(
                        { onUserAndSessionCookiesRequestSuccess() },
                        { onUserAndSessionCookiesRequestFailed(it) }
                )
        compositeDisposable.add(disposable)
    }

    /**
     * Event sources are started before Online is posted, so the subscriptions already exist when
     * observers receive Online.
     */
    private fun onUserAndSessionCookiesRequestSuccess() {
        eventsSubscribe()
        statusEventsLiveData.value = Event(StatusEvent.Online)
    }

    private fun onUserAndSessionCookiesRequestFailed(throwable: Throwable) {
        NomadLogger.logError("Status", "The user and cookie request failed in the Status dialog.", throwable)
        statusEventsLiveData.value = Event(StatusEvent.Error)
    }

    override fun switchToOffline() {
        eventsUnsubscribe()
        statusEventsLiveData.value = Event(StatusEvent.Offline)
    }


    private fun eventsSubscribe() {
        NotificationStream.getInstance().start()
        jobsManager.subscribe(this)
    }

    private fun eventsUnsubscribe() {
        jobsManager.unsubscribe()
        NotificationStream.getInstance().pause()
    }

    /**
     * Only a fileType of exactly "folder" selects the folder endpoint, and any other value,
     * including null, is fetched as a file. The same isFolder flag also shapes the composed
     * resource URI.
     */
    private fun requestAsset(assetData: Asset): Observable<out Response<out Any>> {
        val isFolder = assetData.fileType == "folder"
        val resourcePath = ResourceUriComposer.composeResourceUri(assetData.path, assetData.storageType, isFolder, assetData.owner)
        return if (isFolder) {
            APIClientFactory.getAPIClient().folder(resourcePath)
        } else {
            APIClientFactory.getAPIClient().file(resourcePath, false, false)
        }
    }

    /**
     * A body that is null, of another type, or whose exists flag is false is reported as
     * FileNotAvailable.
     */
    private fun proceedStatusEvent(responseAsset: Any?) {
        val statusEvent = when {
            responseAsset is FileAsset && responseAsset.exists -> StatusEvent.FileAvailable(responseAsset)
            responseAsset is FolderAsset && responseAsset.exists -> StatusEvent.FolderAvailable(responseAsset)
            else -> StatusEvent.FileNotAvailable
        }
        statusEventsLiveData.value = Event(statusEvent)
    }

}
