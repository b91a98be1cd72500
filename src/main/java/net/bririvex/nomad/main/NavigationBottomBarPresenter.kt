/*
 * Feeds the bottom bar view with job counts and announcements. subscribe stores the view, starts
 * network monitoring and registers for connectivity and job callbacks. Going online subscribes the
 * view to announcements and, for non-guest sessions, requests new ones; going offline unsubscribes
 * the view. controller is injected and must be set before any of these run.
 */
package net.bririvex.nomad.main

import javax.inject.Inject
import net.bririvex.genericutils.connectivity.ConnectivityChangesConsumer
import net.bririvex.genericutils.connectivity.NetworkState
import net.bririvex.nomad.jobs.CurrentJobsState
import net.bririvex.nomad.session.Session

class NavigationBottomBarPresenter : NavigationBottomBarContract.Presenter, CurrentJobsState.CurrentJobsListener, ConnectivityChangesConsumer {

    @Inject
    lateinit var controller: AnnouncementsRequestController

    private var jobsState: CurrentJobsState = CurrentJobsState.getInstance()
    private var view: NavigationBottomBarContract.View? = null

    override fun subscribe(view: NavigationBottomBarContract.View) {
        this.view = view
        NetworkState.startMonitoring()
        NetworkState.addConsumer(this)
        jobsState.subscribe(this)
    }

    override fun unsubscribe() {
        NetworkState.removeConsumer(this)
        // Dereferences the view with !!, so it must follow a subscribe.
        controller.unsubscribeForAnnouncements(view!!)
        jobsState.unsubscribe(this)
        this.view = null
    }

    override fun onNewJobArrived() {
        // A new job reports the size of the full jobs list, while onJobsCleared reports only the
        // size of the running list.
        view?.setCurrentJobsCount(jobsState.list.size)
    }

    override fun onJobsCleared() {
        view?.setCurrentJobsCount(jobsState.runningList.size)
    }

    override fun switchToOnline() {
        // Relies on a subscribed view, because of the !! dereference.
        controller.subscribeForAnnouncements(view!!)
        if (Session.type != Session.Type.GUEST) {
            controller.requestNewAnnouncements()
        }
    }

    override fun switchToOffline() {
        view?.let {
            controller.unsubscribeForAnnouncements(it)
        }
    }
}
