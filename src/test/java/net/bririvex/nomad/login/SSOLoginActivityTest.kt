/*
 * Drives the sign-in screen against the stub servers, playing the browser's part. The test opens
 * the authorize page itself and feeds the resulting code back to the activity as an incoming link.
 * waitFor runs the main looper until the app's background work yields a value. Results are checked
 * on Session, on the activities the app starts, on the dialogs it shows, and on the stub API's
 * answer to the session's token. Guest mode, sign-out and the tour are driven through the Account
 * tab of TabsActivity.
 */
package net.bririvex.nomad.login

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import java.net.HttpURLConnection
import java.net.URL
import net.bririvex.genericutils.connectivity.NetworkState
import net.bririvex.nomad.R
import net.bririvex.nomad.jobs.ServerRule
import net.bririvex.nomad.main.TabsActivity
import net.bririvex.nomad.session.Session
import net.bririvex.nomad.tour.WelcomeTourWrapperActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** The app's start: the launcher, sign-in against the stub servers, guest mode, sign-out and the tour. */
@RunWith(RobolectricTestRunner::class)
class SSOLoginActivityTest {

    /**
     * No one is signed in at the start of each test. Activities opened through stub.launch are
     * closed by the rule afterwards.
     */
    @get:Rule
    val stub = ServerRule(vss = null)

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main looper until the app's background calls have brought a value. */
    private fun <T> waitFor(value: () -> T?): T {
        // The looper is idled before the first check, so work already queued can produce the value
        // on the first pass. After 10 seconds without a non-null value, assertTrue fails with
        // "timed out".
        val end = System.currentTimeMillis() + 10000
        while (true) {
            idle()
            value()?.let { return it }
            assertTrue("timed out", System.currentTimeMillis() < end)
            Thread.sleep(20)
        }
    }

    private fun launch(): ActivityController<SSOLoginActivity> = stub.launch(SSOLoginActivity::class.java)

    /** Taps "Log in", then plays the browser: the sign-in page's answer comes back on the app's own link. */
    private fun signInInBrowser(login: ActivityController<SSOLoginActivity>, answer: (String) -> String = { it }): Uri {
        // takeIf turns false into null, so waitFor keeps looping until the connectivity watch
        // reports online.
        waitFor { NetworkState.isOnline().takeIf { it } }
        login.get().findViewById<View>(R.id.primaryActionButton).performClick()
        // The intent's data is the authorize page address that the app built, including its PKCE
        // challenge.
        val page = waitFor { shadowOf(login.get()).nextStartedActivityForResult }.intent.data!!
        // Later nextStartedActivity calls in a test then return what the app starts after sign-in,
        // not the browser.
        shadowOf(login.get()).nextStartedActivity // the browser took it: off the started list too
        // With redirects off, the authorize page's answer stays readable: a redirect whose
        // Location carries the code.
        val authorize = URL(page.toString()).openConnection() as HttpURLConnection
        authorize.instanceFollowRedirects = false
        val code = Uri.parse(authorize.getHeaderField("Location")).getQueryParameter("code")!!
        // By default the answer passes through unchanged as "code=…". Tests can replace it, for
        // example with "error=access_denied", to make the link carry a refusal instead.
        login.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("nomad://login?" + answer("code=$code"))))
        return page
    }

    /**
     * The port matches ServerSession.PORT. The tests read 200 for a live token and 401 after
     * sign-out.
     */
    private fun portalStatus(path: String, token: String): Int {
        val call = URL("http://127.0.0.1:8642$path").openConnection() as HttpURLConnection
        call.setRequestProperty("Authorization", "Token $token")
        return call.responseCode
    }

    /**
     * The idle runs the startup work that the activity posted to the main looper.
     */
    private fun openTabs(): TabsActivity = stub.launch(TabsActivity::class.java).get().also { idle() }

    private fun openAccount(tabs: TabsActivity) {
        tabs.findViewById<View>(R.id.bottom_navigation).findViewByText("Account").performClick()
        idle()
    }

    /**
     * findViewsWithText matches text content case-insensitively. first() throws
     * NoSuchElementException when nothing matches.
     */
    private fun View.findViewByText(text: String): View {
        val views = ArrayList<View>()
        findViewsWithText(views, text, View.FIND_VIEWS_WITH_TEXT)
        return views.first()
    }

    @Test
    fun signInExchangesTheCodeForTheServersTokensUserAndCookies() {
        val page = signInInBrowser(launch())
        // The page uses the S256 challenge method, so the code exchange must send the verifier.
        assertEquals("S256", page.getQueryParameter("code_challenge_method"))
        // The session is started with what the servers gave; storing it needs the cipher that the native
        // library `sec` hides, which is not in the tree, so the flow stops there.
        assertThrows(LinkageError::class.java) { waitFor { null } }
        // These fields were set before storing failed: the user, the cookies, and an access token
        // that the stub API accepts.
        assertEquals("demo", Session.requireUser().login)
        assertTrue(Session.cookieStore.hasAnySessionCookiesStored())
        assertEquals(200, portalStatus("/api/public/v0.2/user/", Session.requireAccessToken()))
    }

    @Test
    fun aRefusedSignInShowsTheReasonAndGoesBackToTheTour() {
        val login = launch()
        signInInBrowser(login) { "error=access_denied" }
        // The dialog fragment exists before its dialog is built, hence the idle after finding it.
        val dialog = waitFor { login.get().supportFragmentManager.findFragmentByTag("LoginFailedDialog") as DialogFragment? }
        idle()
        val alert = dialog.dialog as AlertDialog
        assertEquals(login.get().getString(R.string.login_error_user_denied_consent), alert.findViewById<TextView>(android.R.id.message)!!.text)
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        // After the refusal is acknowledged, no session is active and the sign-in screen with its
        // "Log in" button is still there.
        assertFalse(Session.isActive())
        assertNotNull(login.get().findViewById<View>(R.id.primaryActionButton))
    }

    @Test
    fun anUnknownSignInErrorShowsTheGenericReason() {
        val login = launch()
        signInInBrowser(login) { "error=server_error" }
        val dialog = waitFor { login.get().supportFragmentManager.findFragmentByTag("LoginFailedDialog") as DialogFragment? }
        idle()
        assertEquals(login.get().getString(R.string.login_error_unable_to_login),
            (dialog.dialog as AlertDialog).findViewById<TextView>(android.R.id.message)!!.text)
    }

    @Test
    fun skipContinuesAsAGuestOnSharedWithMe() {
        val login = launch()
        login.get().findViewById<View>(R.id.secondaryActionButton).performClick()
        // Skipping starts TabsActivity directly. The guest session is both active and stored.
        val next = waitFor { shadowOf(login.get()).nextStartedActivity }
        assertEquals(TabsActivity::class.java.name, next.component!!.className)
        assertEquals(Session.Type.GUEST, Session.type)
        assertTrue(Session.existsStored())
        val tabs = openTabs()
        // A guest's bottom bar has exactly these two tabs.
        assertEquals(listOf("Files", "Account"), (tabs.findViewById<android.view.ViewGroup>(R.id.bottom_navigation)).let { bar -> (0 until bar.childCount).map { (bar.getChildAt(it) as TextView).text.toString() } })
        assertNotNull(tabs.findViewById<View>(R.id.navigationView).findViewByText("Shared with me"))
    }

    @Test
    fun aStoredGuestSessionIsResumedWithoutTheTour() {
        // With a guest session stored before launch, the launcher goes straight to the tabs. The
        // missing "Log in" button shows the tour layout was never inflated.
        Session.startGuest()
        val login = launch()
        val next = waitFor { shadowOf(login.get()).nextStartedActivity }
        assertEquals(TabsActivity::class.java.name, next.component!!.className)
        assertNull(login.get().findViewById<View>(R.id.primaryActionButton))
    }

    @Test
    fun signOutRevokesTheTokenAndOpensTheLauncher() {
        signInInBrowser(launch())
        assertThrows(LinkageError::class.java) { waitFor { null } }
        val accessToken = Session.requireAccessToken()
        val tabs = openTabs()
        openAccount(tabs)
        tabs.findViewById<View>(R.id.sign_out_button).performClick()
        idle()
        // button1 is the confirmation dialog's positive button.
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById<View>(android.R.id.button1).performClick()
        val next = waitFor { shadowOf(tabs).nextStartedActivity }
        assertEquals(SSOLoginActivity::class.java.name, next.component!!.className)
        assertFalse(Session.isActive())
        // The 401 shows the server revoked the token, not just the app forgetting it.
        assertEquals(401, portalStatus("/api/public/v0.2/user/", accessToken))
    }

    @Test
    fun aGuestSignsInFromTheAccountTabAndReplaysTheTour() {
        Session.startGuest()
        val tabs = openTabs()
        openAccount(tabs)
        tabs.findViewById<View>(R.id.tour_button).performClick()
        val tour = shadowOf(tabs).nextStartedActivity
        assertEquals(WelcomeTourWrapperActivity::class.java.name, tour.component!!.className)
        // The tour intent is launched for real to check that it opens on its first page.
        val wrapper = stub.launch(WelcomeTourWrapperActivity::class.java, tour).get()
        assertEquals(wrapper.getString(R.string.welcome_tour_title_1), wrapper.findViewById<TextView>(R.id.tourHeader).text)
        tabs.findViewById<View>(R.id.sign_in_button).performClick()
        val login = shadowOf(tabs).nextStartedActivity
        // The extra marks that sign-in was already started. Once sign-in starts, no stored session
        // remains.
        assertTrue(login.getBooleanExtra(SSOLoginActivity.SSO_LOGIN_STARTED_EXTRA, false))
        assertFalse(Session.existsStored())
    }
}
