/*
 * Shows the splash screen's version label and a progress bar driven by login view states from an
 * SSOLoginViewModel shared with the host activity. States are observed only between onResume and
 * onPause. The Splash state shows the progress bar, while Error, Environment and Success hide it.
 * An Environment state also opens a dialog, once per event, that names the current non-production
 * environment. Pressing the dialog's positive button dispatches ProceedToApp back to the view
 * model.
 */
package net.bririvex.nomad.login.splash

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import net.bririvex.nomad.R
import net.bririvex.nomad.app.BririvexApp
import net.bririvex.nomad.login.SSOLoginViewModel
import net.bririvex.nomad.login.mvi.LoginIntent
import net.bririvex.nomad.login.mvi.LoginViewState
import net.bririvex.nomad.session.Session
import net.bririvex.utils.MiscUtils
import net.bririvex.utils.extensions.findViewById
import net.bririvex.vwdialogmanager.VWDialogBuilder
import net.bririvex.widget.dialog.DialogInterfaces

class SplashFragment : Fragment(), DialogInterfaces.IDevEnvDialog {

    /**
     * Scoped to the activity, so this fragment and the other login screens under the same activity
     * share one view model instance and its state stream.
     */
    private val viewModel by lazy { ViewModelProviders.of(requireActivity()).get(SSOLoginViewModel::class.java) }

    companion object {
        const val splashFragmentTag = "SplashFragment"
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_splash, container, false)

    override fun onStart() {
        super.onStart()
        // Runs on every start, so the label always reads the login_version text and the app
        // version, joined by one space.
        val appVersionTextView = findViewById(R.id.appVersion) as TextView
        appVersionTextView.text = String.format(
            "%s %s",
            getString(R.string.login_version),
            BririvexApp.getAppVersion())
    }

    override fun onResume() {
        super.onResume()
        subscribeForEvents()
    }

    override fun onPause() {
        super.onPause()
        unsubscribeFromEvents()
    }

    /**
     * Positive-button callback of the environment dialog; acknowledging the dialog lets the login
     * flow continue.
     */
    override fun positiveDevEnvButton(dialog: DialogInterface?, args: Bundle?) {
        viewModel.dispatch(LoginIntent.ProceedToApp)
    }

    private fun subscribeForEvents() {
        viewModel.viewStateEvents.observe(this, Observer {
            // peekContent reads the state without marking it handled, so the progress bar follows
            // every delivery. Only the dialog uses contentIfNotHandled, so it is not shown again
            // when the same event is delivered after a later resume.
            val viewState = it.peekContent()
            when (viewState) {
                is LoginViewState.Splash -> enableUI()
                is LoginViewState.Error -> disableUI()
                is LoginViewState.Environment -> {
                    disableUI()
                    it.contentIfNotHandled?.let {
                        showNonProductionEnvironmentDialog()
                    }
                }
                is LoginViewState.Success -> disableUI()
                else -> {}
            }
        })
    }

    private fun unsubscribeFromEvents() {
        // Pairs with the observe call in onResume; each resume passes a new Observer lambda, so
        // without this removal observers would pile up.
        viewModel.viewStateEvents.removeObservers(this)
    }

    private fun showNonProductionEnvironmentDialog() {
        val environment = MiscUtils.getCurrentEnvironment()
        val messageText = getConnectToEnvironmentMessage(environment)

        // Shown on childFragmentManager with the fragment-parent flag, so the dialog lives under
        // this fragment.
        VWDialogBuilder()
            .setParentIsFragment(true)
            .setDialogTag("connecting_to_dev_dialog_title")
            .setDialogTitle(getString(R.string.connecting_to_dev_dialog_title))
            .setDialogMessage(messageText)
            .setPositiveButtonTextId(android.R.string.ok)
            .setListenersInterface(DialogInterfaces.IDevEnvDialog::class.java)
            .setFragmentManager(childFragmentManager)
            .show()
    }

    /**
     * Only STAGING, TEST and POLARIS have a message; any other environment yields an empty message
     * text.
     */
    private fun getConnectToEnvironmentMessage(environment: Session.Environment): String {
        return when (environment) {
            Session.Environment.STAGING -> getString(R.string.connection_to_dev_dialog_staging_message)
            Session.Environment.TEST -> getString(R.string.connection_to_dev_dialog_test_message)
            Session.Environment.POLARIS -> getString(R.string.connection_to_dev_dialog_polaris_message)
            else -> ""
        }
    }

    /**
     * The progress bar is shown only in the Splash state and hidden in every other handled state.
     */
    private fun enableUI() {
        (findViewById(R.id.progressBar) as ViewGroup).visibility = View.VISIBLE
    }

    private fun disableUI() {
        (findViewById(R.id.progressBar) as ViewGroup).visibility = View.INVISIBLE
    }
}
