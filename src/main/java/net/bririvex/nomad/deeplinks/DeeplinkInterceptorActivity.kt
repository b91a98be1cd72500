/*
 * Chooses where a launched link goes. A logged-out user is sent to login, carrying the link. A
 * logged-in user's link is passed to the view model. The activity then reacts to the view model's
 * states until it shows a toast and finishes. Handling runs only while the activity is resumed,
 * because observers are added in onResume and removed in onPause.
 */
package net.bririvex.nomad.deeplinks

import android.content.Intent
import android.net.Uri
import android.util.Log
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.dynamiclinks.ktx.dynamicLinks
import com.google.firebase.ktx.Firebase
import net.bririvex.nomad.R
import net.bririvex.nomad.app.BririvexApp
import net.bririvex.nomad.deeplinks.mvi.DeeplinkErrorMessage
import net.bririvex.nomad.deeplinks.mvi.DeeplinkIntent
import net.bririvex.nomad.deeplinks.mvi.DeeplinkViewState
import net.bririvex.nomad.login.SSOLoginActivity
import net.bririvex.nomad.session.Session
import net.bririvex.utils.ToastCreator

/** An activity that should work as a trampoline. It tries to extract a deeplink from a Firebase dynamic link
 * and lets the view model resolve it. If user is not logged in, it forwards
 * to the login layer. */
class DeeplinkInterceptorActivity : AppCompatActivity() {

    /**
     * Resolved lazily, so the provider is only queried once the activity is created and a
     * lifecycle owner exists.
     */
    private val viewModel by lazy { ViewModelProviders.of(this).get(DeeplinkViewModel::class.java) }

    override fun onResume() {
        super.onResume()
        // A new observer is given the current value, so the store's starting Idle state is what
        // starts the link lookup.
        subscribeForViewStateChanges()
    }

    override fun onPause() {
        super.onPause()
        // Removing observers here means no state is acted on while paused. The latest value is
        // delivered again on the next resume.
        unsubscribeFromViewStateChanges()
    }

    /** Obtains deeplink and sets up listeners.  */
    private fun getDynamicLinkData() {
        // Listeners are registered against this activity, so they are tied to its lifecycle. A
        // successful lookup with no dynamic link data yields a null link.
        Firebase.dynamicLinks
            .getDynamicLink(intent)
            .addOnSuccessListener(this, OnSuccessListener { switchToRelevantActivity(it?.link) })
            .addOnFailureListener(this) { e ->
                Log.w("Deeplink", e.localizedMessage)
                // A failed lookup is treated like having no link, so a logged-out user still
                // reaches login.
                switchToRelevantActivity(null)
            }
    }

    /** If user is not logged in, switches to SSOLoginActivity and attaches the deeplink to its intent.
     *  Otherwise asks the view model to resolve the deeplink, or finishes when there is none.  */
    private fun switchToRelevantActivity(shareableLinkData: Uri?) {
        if (Session.isActive()) {
            shareableLinkData?.let {
                // The result returns asynchronously through the state observer, not as a return
                // value.
                viewModel.dispatch(DeeplinkIntent.ResolveDeeplink(it))
            } ?: finish()
        } else {
            startActivityWithData(SSOLoginActivity::class.java, shareableLinkData)
            // Finishing keeps this trampoline off the back stack after the hand-off.
            finish()
        }
    }

    private fun startActivityWithData(activityClass: Class<*>, data: Uri?) {
        val intent = Intent(this, activityClass)

        data?.let {
            // The extra is added only when a link exists, stored as its string form.
            intent.putExtra(SHAREABLE_LINK_URI_INTENT_EXTRA, it.toString())
        }

        startActivity(intent)
    }

    private fun subscribeForViewStateChanges() {
        // peekContent decides the layout on every delivery. contentIfNotHandled gates the actions,
        // so a redelivered event can reset the layout without repeating its action.
        viewModel.viewStateLiveData.observe(this, Observer { event ->
            if (event.peekContent() !is DeeplinkViewState.Idle) {
                // No layout is set by this code while Idle. It is inflated for any later state and
                // shows the version label and app version joined by a space.
                setContentView(R.layout.activity_deeplink_interceptor)
                val version = findViewById<TextView>(R.id.appVersion)
                val versionTxt = String.format("%s %s", getString(R.string.login_version), BririvexApp.getAppVersion())
                version.text = versionTxt
            }
            event.contentIfNotHandled?.let {
                when (it) {
                    is DeeplinkViewState.Idle -> {
                        getDynamicLinkData()
                    }
                    is DeeplinkViewState.DeeplinkObtained -> {
                        // The view model classifies the link and dispatches success or error,
                        // which comes back here as Resolved or Error.
                        viewModel.resolveDeeplink(it.deeplink)
                    }
                    is DeeplinkViewState.DeeplinkResolved -> {
                        showToast(R.string.link_added_successfully)
                        finish()
                    }
                    is DeeplinkViewState.DeeplinkError -> {
                        showError(it.errorMessage)
                        finish()
                    }
                    else -> throw IllegalStateException("An unexpected state: $it")
                }
            }
        })
    }

    private fun unsubscribeFromViewStateChanges() {
        viewModel.viewStateLiveData.removeObservers(this)
    }

    private fun showError(deeplinkError: DeeplinkErrorMessage) {
        // Each of the three error kinds maps to its own string.
        when (deeplinkError) {
            DeeplinkErrorMessage.NetworkConnectionError -> showToast(R.string.internet_dialog_message)
            DeeplinkErrorMessage.DeeplinkNotSupported -> showToast(R.string.link_not_supported)
            DeeplinkErrorMessage.ServerUnavailable -> showToast(R.string.login_error_server_failure)
        }
    }

    private fun showToast(@StringRes resourceId: Int) {
        // The string is resolved from this activity's resources before being passed to
        // ToastCreator.
        val message = getString(resourceId)
        ToastCreator.showToast(message)
    }
}
