/*
 * Supplies a TourFragment with six tour pages, its button texts and its layout. The fragment runs
 * in one of two modes, set by the isLoginAvailable argument from newInstance. Without login, only
 * a back button is handled, and it forwards to the activity's back handling. With login, the
 * fragment follows the shared SSOLoginViewModel's states between onResume and onPause. Idle
 * enables both action buttons, a started SSO login or an error disables them, and a ready
 * custom-tab state opens the returned URI once per event. When no browser can handle that URI, the
 * fragment dispatches a ShowError intent to the view model.
 */
package net.bririvex.nomad.login.tour

import android.content.ActivityNotFoundException
import android.net.Uri
import android.os.Bundle
import android.widget.Button
import android.widget.ImageView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import net.bririvex.architecture.events.Event
import net.bririvex.nomad.R
import net.bririvex.nomad.login.SSOLoginViewModel
import net.bririvex.nomad.login.mvi.LoginIntent
import net.bririvex.nomad.login.mvi.LoginViewState
import net.bririvex.nomad.login.mvi.SSOProcessState
import net.bririvex.nomad.login.webview.SSOWebPageIntentComposer
import net.bririvex.nomad.tour.TourFragment
import net.bririvex.nomad.tour.TourItem
import net.bririvex.utils.extensions.findViewById

class WelcomeTourFragment : TourFragment() {

    /**
     * Lazy because resources can only be read once the fragment is attached to a context.
     */
    override val items: List<TourItem> by lazy {
        listOf(
            TourItem(
                R.drawable.ic_welcome_tour_image_1,
                resources.getString(R.string.welcome_tour_title_1),
                resources.getString(R.string.welcome_tour_description_1)
            ),
            TourItem(
                R.drawable.ic_welcome_tour_image_2,
                resources.getString(R.string.welcome_tour_title_2),
                resources.getString(R.string.welcome_tour_description_2)
            ),
            TourItem(
                R.drawable.ic_welcome_tour_image_3,
                resources.getString(R.string.welcome_tour_title_3),
                resources.getString(R.string.welcome_tour_description_3)
            ),
            TourItem(
                R.drawable.ic_welcome_tour_image_4,
                resources.getString(R.string.welcome_tour_title_4),
                resources.getString(R.string.welcome_tour_description_4)
            ),
            TourItem(
                R.drawable.ic_welcome_tour_image_5,
                resources.getString(R.string.welcome_tour_title_5),
                resources.getString(R.string.welcome_tour_description_5)
            ),
            TourItem(
                R.drawable.ic_welcome_tour_image_6,
                resources.getString(R.string.welcome_tour_title_6),
                resources.getString(R.string.welcome_tour_description_6)
            )
        )
    }

    private val viewModel by lazy { ViewModelProviders.of(requireActivity()).get(SSOLoginViewModel::class.java) }
    /**
     * Read lazily from the arguments bundle set by newInstance; the !! throws if the fragment was
     * created some other way and has no arguments.
     */
    private val isLoginAvailable by lazy { arguments!!.getBoolean(IS_LOGIN_AVAILABLE_EXTRA) }

    companion object {

        /**
         * Used with startActivityForResult on the activity, so the result is delivered to the
         * activity's onActivityResult rather than to this fragment.
         */
        const val CUSTOM_TAB_REQUEST_CODE = 2
        private const val IS_LOGIN_AVAILABLE_EXTRA = "isLoginAvailable"

        /**
         * The mode is stored in the arguments bundle rather than a constructor parameter, so the
         * system keeps it when it re-creates the fragment, for example after a configuration
         * change.
         */
        fun newInstance(isLoginAvailable: Boolean): WelcomeTourFragment {
            return WelcomeTourFragment().apply {
                val bundle = Bundle()
                bundle.putBoolean(IS_LOGIN_AVAILABLE_EXTRA, isLoginAvailable)
                arguments = bundle
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // In the basic layout, the back button is the only control handled here.
        if (isLoginAvailable.not()) {
            (findViewById(R.id.back_button) as ImageView).setOnClickListener {
                requireActivity().onBackPressed()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Only the login layout has the action buttons that view states toggle, so without login
        // nothing is observed.
        if (isLoginAvailable) {
            subscribeForEvents()
        }
    }

    override fun onPause() {
        super.onPause()
        if (isLoginAvailable) {
            unsubscribeFromEvents()
        }
    }

    override fun onStop() {
        super.onStop()
        // Clears the click listeners of whichever buttons the current mode uses, so a stopped
        // fragment keeps no live handlers on its views.
        if (isLoginAvailable.not()) {
            (findViewById(R.id.back_button) as ImageView).setOnClickListener(null)
        } else {
            (findViewById(R.id.primaryActionButton) as Button).setOnClickListener(null)
            (findViewById(R.id.secondaryActionButton) as Button).setOnClickListener(null)
        }
    }

    override val textForSecondaryActionButton: String get() = resources.getString(R.string.skip)

    override val textForPrimaryActionButton: String get() = resources.getString(R.string.login_button_login)

    /**
     * fragment_tour holds both action buttons and is used when login is available;
     * fragment_tour_basic holds the back button.
     */
    override val fragmentTourLayoutId: Int get() =
        if (isLoginAvailable) R.layout.fragment_tour else R.layout.fragment_tour_basic

    private fun subscribeForEvents() {
        // peekContent lets every delivery update the buttons; only the custom-tab launch consumes
        // the event.
        viewModel.viewStateEvents.observe(this, Observer { event ->
            when (val viewState = event.peekContent()) {
                is LoginViewState.Idle -> enableUI()
                is LoginViewState.SSO -> reactOnSSOState(event, viewState.ssoProcessState)
                is LoginViewState.Error -> disableUI()
                else -> {}
            }
        })
    }

    private fun unsubscribeFromEvents() {
        viewModel.viewStateEvents.removeObservers(this)
    }

    /**
     * contentIfNotHandled returns null once the event has been consumed, so the custom tab opens
     * only once even if the same state is delivered again after a resume.
     */
    private fun reactOnSSOState(event: Event<LoginViewState>, ssoProcessState: SSOProcessState) {
        when (ssoProcessState) {
            is SSOProcessState.StartedLogin -> disableUI()
            is SSOProcessState.CustomTabReady ->
                event.contentIfNotHandled?.run { showCustomTab(ssoProcessState.uriToLoad) }
            else -> {}
        }
    }

    /**
     * If no installed activity can handle the composed intent, the catch reports the problem
     * through the view model instead of letting the launch crash the app.
     */
    private fun showCustomTab(uriToLoad: Uri) {
        val sSOWebPageIntentComposer = SSOWebPageIntentComposer()
        val intent = sSOWebPageIntentComposer.getIntent(requireContext(), uriToLoad)
        try {
            requireActivity().startActivityForResult(intent, CUSTOM_TAB_REQUEST_CODE)
        } catch (e: ActivityNotFoundException) {
            val notificationException = resources.getString(R.string.login_not_existing_suitable_browser)
            val notificationTitle = resources.getString(R.string.login_not_existing_suitable_browser_title)
            viewModel.dispatch(LoginIntent.ShowError(notificationTitle, notificationException))
        }
    }

    /**
     * Both action buttons share one enabled state; they stay disabled from a started login or an
     * error until the next Idle state.
     */
    private fun enableUI() {
        (findViewById(R.id.primaryActionButton) as Button).isEnabled = true
        (findViewById(R.id.secondaryActionButton) as Button).isEnabled = true
    }

    private fun disableUI() {
        (findViewById(R.id.primaryActionButton) as Button).isEnabled = false
        (findViewById(R.id.secondaryActionButton) as Button).isEnabled = false
    }
}
