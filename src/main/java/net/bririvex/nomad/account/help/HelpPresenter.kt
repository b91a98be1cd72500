/*
 * Presenter for the help screen that only forwards view activation and deactivation to a
 * connectivity component built around the view.
 */
package net.bririvex.nomad.account.help

import net.bririvex.genericutils.connectivity.ConnectivityChangesConsumer
import net.bririvex.nomad.account.AccountContracts
import net.bririvex.nomad.account.ConnectivityComponent

class HelpPresenter(
    val view: AccountContracts.HelpContract.View
) : AccountContracts.HelpContract.Presenter, AccountContracts.BasePresenter {

	/**
	 * The cast requires the view to also implement ConnectivityChangesConsumer; otherwise
	 * constructing the presenter throws ClassCastException.
	 */
	private val connectivityComponent = ConnectivityComponent(view as ConnectivityChangesConsumer)

	override fun onViewActive() {
		connectivityComponent.onViewActive()
	}

	override fun onViewInactive() {
		connectivityComponent.onViewInactive()
	}
}
