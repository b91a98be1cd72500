package net.bririvex.nomad.login

import androidx.lifecycle.LiveData
import net.bririvex.architecture.events.Event
import net.bririvex.architecture.mvi.Intent
import net.bririvex.nomad.login.mvi.LoginViewState

/**
 * Contract between the SSO login view and its Presenter
 */
interface SSOLoginContract {
	interface Presenter {
		/**
		 * Emits the ViewState produced by each [dispatch] call, wrapped in an Event.
		 */
		val viewStateEvents : LiveData<Event<LoginViewState>>
		var currentFragmentTag : String?
		var shouldCancelPendingReset : Boolean
		/**
		 * Dispatches a new Intent to be processed by the State Machine which will result in a new
		 * ViewState to be observed by the View via [viewStateEvents]
		 */
		fun dispatch (intent:Intent)
		fun onViewActive()
		fun startGuest()
	}
}
