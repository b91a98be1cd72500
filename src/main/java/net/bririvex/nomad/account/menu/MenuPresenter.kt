/*
 * Keeps the menu's job and announcement badges current. refreshBadge subscribes to the shared jobs
 * state and the announcements controller and pushes the current job count, and onViewInactive
 * removes both subscriptions.
 */
package net.bririvex.nomad.account.menu

import javax.inject.Inject
import net.bririvex.nomad.account.AccountContracts
import net.bririvex.nomad.jobs.CurrentJobsState
import net.bririvex.nomad.main.AnnouncementsRequestController
import net.bririvex.nomad.main.AnnouncementsRequestView

class MenuPresenter(
    private val view: AccountContracts.MenuContract.View
) : AccountContracts.MenuContract.Presenter, CurrentJobsState.CurrentJobsListener {

	/**
	 * Must be injected before refreshBadge or onViewInactive runs, or the lateinit access throws.
	 */
	@Inject
	lateinit var requestController: AnnouncementsRequestController

	private var state = CurrentJobsState.getInstance()

	override fun refreshBadge(isGuest: Boolean) {
		state.subscribe(this)
		view.setCurrentJobsCount(state.list.size)

		// The view must also implement AnnouncementsRequestView. Guests subscribe but never
		// trigger a request.
		requestController.subscribeForAnnouncements(view as AnnouncementsRequestView)
		if (!isGuest)
			requestController.requestNewAnnouncements()
	}

	override fun onViewInactive() {
		state.unsubscribe(this)
		requestController.unsubscribeForAnnouncements(view as AnnouncementsRequestView)
	}

	override fun onNewJobArrived() {
		view.setCurrentJobsCount(state.list.size)
	}

	override fun onJobsCleared() {
		// After a clear, the badge shows only the running jobs, not the whole list.
		view.setCurrentJobsCount(state.runningList.size)
	}

}
