/*
 * Mediates between the announcements view, the request controller and the API client. A refresh
 * subscribes the view to the controller and requests both the new and the old lists; the view's
 * lifecycle hooks register or unregister it as a connectivity consumer. The view must also
 * implement AnnouncementsRequestView and ConnectivityChangesConsumer, or the casts throw, and
 * requestController must be injected before any call uses it.
 */
package net.bririvex.nomad.account.announcements

import javax.inject.Inject
import net.bririvex.genericutils.connectivity.ConnectivityChangesConsumer
import net.bririvex.genericutils.connectivity.NetworkState
import net.bririvex.nomad.StorageIntegration
import net.bririvex.nomad.account.AccountContracts
import net.bririvex.nomad.data.api.APIClientFactory
import net.bririvex.nomad.data.api.retrofit.models.notification.Announcement
import net.bririvex.nomad.main.AnnouncementsRequestController
import net.bririvex.nomad.main.AnnouncementsRequestView

class AnnouncementsPresenter(view: AccountContracts.AnnouncementsContract.View) :
    AccountContracts.AnnouncementsContract.Presenter {

    @Inject
    lateinit var requestController: AnnouncementsRequestController

    private val view: AccountContracts.AnnouncementsContract.View = view

    override fun refreshAnnouncementsList() {
        requestController.subscribeForAnnouncements(view as AnnouncementsRequestView)
        requestController.requestNewAnnouncements()
        requestController.requestOldAnnouncements()
    }

    override fun dismissAnnouncements(announcement: Announcement) {
        // A null id throws. On success the list is refreshed and the matching preferences dialog
        // is shown; errors are only printed.
        APIClientFactory.getAPIClient().dismissAnnouncements(announcement.id!!)
            .subscribe({
                refreshAnnouncementsList()
                view.showPreferencesDialog(announcement)
            }, { error ->
                error.printStackTrace()
            })
    }

    override fun onViewActive() {
        NetworkState.startMonitoring()
        // Monitoring is started on each activation; onViewInactive removes the consumer but does
        // not stop monitoring.
        NetworkState.addConsumer(view as ConnectivityChangesConsumer)
    }

    override fun onViewInactive() {
        NetworkState.removeConsumer(view as ConnectivityChangesConsumer)
        requestController.unsubscribeForAnnouncements(view as AnnouncementsRequestView)
    }

    override fun executeActionForAnnouncement(announcement: Announcement) {
        // Every code other than the photogrammetry one is treated as a storage integration, so its
        // settings and url must be non-null or the !! throws.
        if (announcement.code == AnnouncementsFragment.PHOTOGRAMMETRY_ANNOUNCEMENT_CODE) {
            showPhotogrammetryHelp(announcement)
        } else {
            val url = announcement.settings!!.url!!

            integrateStorage(url)
        }
    }

    private fun showPhotogrammetryHelp(announcement: Announcement) {
        view.showHelpForPhotogrammetry()
        // The refresh below runs at once, and the dismissal triggers another refresh once it
        // succeeds.
        dismissAnnouncements(announcement)
        refreshAnnouncementsList()
    }

    private fun integrateStorage(integrationUrl: String) {
        val startIntent =
            StorageIntegration.startIntegrationFromAnnouncement(integrationUrl)
        // The refresh is requested before the view starts the integration activity.
        refreshAnnouncementsList()
        view.startIntegrationActivity(startIntent)
    }
}
