/*
 * Singleton that fetches announcement lists from the API and fans each result out to registered
 * views. Views register and unregister themselves. Each request method maps the response to its
 * body and, if that body is non-null, calls the matching setup method on every registered view. A
 * failed request is only printed.
 */
package net.bririvex.nomad.main

import javax.inject.Inject
import javax.inject.Singleton
import net.bririvex.nomad.data.api.APIClientFactory
import net.bririvex.nomad.data.api.retrofit.models.notification.AnnouncementsList

@Singleton
class AnnouncementsRequestController @Inject constructor() {

    /**
     * Views are notified in registration order and stay referenced until unsubscribed.
     */
    private val subscribedViews = ArrayList<AnnouncementsRequestView>()

    fun subscribeForAnnouncements(view: AnnouncementsRequestView) {
        // The duplicate check means a view registered twice still gets one callback per result.
        if (!isSubscribed(view)) {
            subscribedViews.add(view)
        }
    }

    fun unsubscribeForAnnouncements(view: AnnouncementsRequestView) {
        // Removing a view that was never added leaves the list unchanged.
        subscribedViews.remove(view)
    }

    private fun isSubscribed(view: AnnouncementsRequestView) = subscribedViews.contains(view)

    private fun notifyViewsForOldAnnouncements(announcementsList: AnnouncementsList) {
        for (view in subscribedViews) {
            view?.setupViewsForOldAnnouncements(announcementsList)
        }
    }

    private fun notifyViewsForNewAnnouncements(announcementsList: AnnouncementsList) {
        for (view in subscribedViews) {
            view?.setupViewsForNewAnnouncements(announcementsList)
        }
    }

    fun requestOldAnnouncements() {
        APIClientFactory.getAPIClient()
                .oldAnnouncements
                .map { response -> response.body() }
                .subscribe(
                    { response -> response?.let { notifyViewsForOldAnnouncements(it) } },
                    { throwable -> throwable.printStackTrace() }
                )
    }

    fun requestNewAnnouncements() {
        APIClientFactory.getAPIClient()
                .newAnnouncements
                .map { response -> response.body() }
                .subscribe(
                    { response -> response?.let { notifyViewsForNewAnnouncements(it) } },
                    { throwable -> throwable.printStackTrace() }
                )
    }
}
