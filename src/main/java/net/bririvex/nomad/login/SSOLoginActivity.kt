/*
 * Turns the view model's LoginViewState into screens: Idle and SSO show the tour, Splash and
 * Environment show the splash fragment, Error shows a failure dialog, and Success starts
 * TabsActivity and closes this activity. Incoming intents, whether at first creation or later
 * through onNewIntent, become LoginIntents that are dispatched to the view model. The view model
 * also holds currentFragmentTag and shouldCancelPendingReset, so both survive recreation. The
 * first stops fragments being swapped twice; the second stops the custom tab's closing result from
 * undoing a redirect that has already been handled.
 */
package net.bririvex.nomad.login

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import net.bririvex.nomad.R
import net.bririvex.nomad.data.authorization.AuthRequestComposer
import net.bririvex.nomad.login.mvi.AuthResult
import net.bririvex.nomad.login.mvi.LoginIntent
import net.bririvex.nomad.login.mvi.LoginViewState
import net.bririvex.nomad.login.splash.SplashFragment
import net.bririvex.nomad.login.tour.WelcomeTourFragment
import net.bririvex.nomad.main.TabsActivity
import net.bririvex.nomad.tour.TourComponent
import net.bririvex.nomad.tour.TourFragment
import net.bririvex.nomad.tour.TourInterfaces
import net.bririvex.vwdialogmanager.VWDialogBuilder
import net.bririvex.widget.dialog.DialogInterfaces

/**
 * The launcher. It shows the welcome tour with the sign-in and guest buttons, then the splash
 * screen while the session is set up, and opens the tabs once SSOLoginViewModel reaches Success.
 * The browser's sign-in redirect comes back here with the authorization code.
 */
class SSOLoginActivity : AppCompatActivity(), TourInterfaces, DialogInterfaces.ILoginFailedDialog {

    /**
     * The ViewModel is scoped to this activity, so it and its fields outlive configuration changes
     * while the activity object itself is recreated.
     */
    private val viewModel by lazy { ViewModelProviders.of(this).get(SSOLoginViewModel::class.java) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tour)
        // Runs on every creation, including recreation after a configuration change.
        viewModel.onViewActive()
        // Every emitted state is rendered through peekContent; only the Error branch of showState
        // reads contentIfNotHandled.
        viewModel.viewStateEvents.observe(this, Observer { showState(it.peekContent()) })
        // Only a fresh start handles the launching intent. On recreation getIntent returns the
        // same intent, and handling it again would dispatch it a second time, so the tour's saved
        // state is restored instead.
        if (savedInstanceState == null) {
            handleIntent(intent)
        } else {
            restoreTourState(savedInstanceState, supportFragmentManager)
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // The new intent is handled directly, with no call to setIntent, exactly as a launch
        // intent would be.
        handleIntent(intent)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        saveTourState(outState, supportFragmentManager)
    }

    /**
     * The browser tab was closed. Unless its redirect already brought a result, the sign-in
     * attempt is dropped and the tour is shown again.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results for any other request code are ignored here.
        if (requestCode == WelcomeTourFragment.CUSTOM_TAB_REQUEST_CODE) {
            // handleIntent set this flag when a redirect arrived, so the tab's closing result is
            // consumed once and leaves the flow as it is.
            if (viewModel.shouldCancelPendingReset) {
                viewModel.shouldCancelPendingReset = false
            } else if (viewModel.viewStateEvents.value?.peekContent() is LoginViewState.SSO) {
                viewModel.dispatch(LoginIntent.Reset)
            }
        }
    }

    private fun handleIntent(intent: Intent) {
        val redirect = intent.data
        val extras = intent.extras
        // Checked in order: a redirect URI wins over a deeplink extra, which wins over the
        // started-login flag. An intent with none of these dispatches nothing.
        when {
            redirect != null -> {
                // Set before dispatching so that the custom tab's result, which arrives later in
                // onActivityResult, does not reset this attempt.
                viewModel.shouldCancelPendingReset = true
                val code = redirect.getQueryParameter(AuthRequestComposer.RESPONSE_TYPE_CODE)
                // A code query parameter means success. Otherwise the error and its description
                // are read; a missing error becomes an empty string, and the description may be
                // null.
                val authResult = if (code != null) AuthResult.AuthSuccess(code) else AuthResult.AuthError(
                    redirect.getQueryParameter(AuthRequestComposer.RESPONSE_ERROR) ?: "",
                    redirect.getQueryParameter(AuthRequestComposer.RESPONSE_ERROR_DESCRIPTION))
                viewModel.dispatch(LoginIntent.AuthDataObtained(authResult))
            }
            // The non-null check on this line makes the !! on the second read below hold.
            extras?.getString(DEEPLINK_EXTRA) != null ->
                viewModel.dispatch(LoginIntent.DeeplinkReceived(extras.getString(DEEPLINK_EXTRA)!!))
            // Comparing with true treats missing extras and a false flag alike.
            extras?.getBoolean(SSO_LOGIN_STARTED_EXTRA) == true -> viewModel.dispatch(LoginIntent.StartSSOLogin)
        }
    }

    private fun showState(viewState: LoginViewState) {
        when (viewState) {
            is LoginViewState.Idle, is LoginViewState.SSO -> showTour()
            is LoginViewState.Splash, is LoginViewState.Environment -> showSplash()
            is LoginViewState.Error -> {
                // The dialog appears only when contentIfNotHandled returns non-null; its title and
                // message come from viewState itself.
                viewModel.viewStateEvents.value?.contentIfNotHandled?.let { showLoginFailedDialog(viewState) }
            }
            is LoginViewState.Success -> {
                val tabsIntent = Intent(this, TabsActivity::class.java)
                // Any shareable link is passed on under DEEPLINK_EXTRA, the same key handleIntent
                // reads.
                viewState.payload.shareableLink?.let { tabsIntent.putExtra(DEEPLINK_EXTRA, it) }
                startActivity(tabsIntent)
                // finish removes the login screen, so back from the tabs does not return to it.
                finish()
            }
        }
    }

    private fun showTour() {
        // Repeated Idle or SSO states find the tag already set and add nothing.
        if (viewModel.currentFragmentTag != TourComponent.tourFragmentTag) {
            removeFragment(SplashFragment.splashFragmentTag)
            addTourFragmentWithButtons(supportFragmentManager, this)
            viewModel.currentFragmentTag = TourComponent.tourFragmentTag
        }
    }

    private fun showSplash() {
        if (viewModel.currentFragmentTag != SplashFragment.splashFragmentTag) {
            // commitNow applies the replace at once, so the tag recorded next matches what is on
            // screen.
            supportFragmentManager.beginTransaction()
                .replace(R.id.fragment_container_1, SplashFragment(), SplashFragment.splashFragmentTag)
                .commitNow()
            viewModel.currentFragmentTag = SplashFragment.splashFragmentTag
        }
    }

    private fun removeFragment(tag: String) {
        supportFragmentManager.findFragmentByTag(tag)?.let {
            // Does nothing when no fragment carries the tag.
            supportFragmentManager.beginTransaction().remove(it).commitNow()
        }
    }

    private fun showLoginFailedDialog(error: LoginViewState.Error) {
        VWDialogBuilder()
            .setDialogTag(LOGIN_FAILED_DIALOG_TAG)
            .setDialogTitle(error.errorTitle)
            .setDialogMessage(error.errorMessage)
            .setPositiveButtonTextId(android.R.string.ok)
            .setListenersInterface(DialogInterfaces.ILoginFailedDialog::class.java)
            .setFragmentManager(supportFragmentManager)
            .show()
    }

    override fun positiveLoginFailedButton(dialog: DialogInterface?, args: Bundle?) {
        // Confirming the failure dialog dispatches Reset.
        viewModel.dispatch(LoginIntent.Reset)
    }

    override fun buildTourFragment(): TourFragment = WelcomeTourFragment.newInstance(true)

    override fun onPrimaryActionButtonClicked() {
        viewModel.dispatch(LoginIntent.StartSSOLogin)
    }

    override fun onSecondaryActionButtonClicked() {
        // Guest entry calls the view model directly instead of dispatching a LoginIntent.
        viewModel.startGuest()
    }

    companion object {
        /**
         * DEEPLINK_EXTRA is both read from incoming intents and written into the TabsActivity
         * intent.
         */
        const val DEEPLINK_EXTRA = "DeeplinkUri"
        const val SSO_LOGIN_STARTED_EXTRA = "SSOLoginStarted"
        private const val LOGIN_FAILED_DIALOG_TAG = "LoginFailedDialog"
    }
}
