/*
 * Tests the VIEW intents the app receives for shared links. Each test opens one link the way the
 * system would: it checks that the manifest routes the intent to DeeplinkInterceptorActivity,
 * launches that activity against the stub server, and waits until it finishes itself. The outcome
 * is then read from the latest toast and, for a known link, from the user's stored shared links.
 */
package net.bririvex.nomad.deeplinks

import android.content.Intent
import android.net.Uri
import net.bririvex.nomad.jobs.ServerRule
import org.robolectric.RuntimeEnvironment
import net.bririvex.nomad.R
import net.bririvex.nomad.database.LocalFilesDataSource
import net.bririvex.nomad.jobs.ServerSession.until
import net.bririvex.utils.MiscUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** The app opened from a shared link (VIEW intent on a /links/ or /presentations/ URL). */
@RunWith(RobolectricTestRunner::class)
class DeeplinkInterceptorActivityTest {

    @get:Rule
    val stub = ServerRule()

    private val context = RuntimeEnvironment.getApplication()
    /** Demo's link to a plan. */
    private val fileLink get() = MiscUtils.getDefaultBaseUrl() + "/links/9b2e7d4c1a0f4e3d8c6b5a4f3e2d1c0b/"

    /**
     * The intent is limited to this app's package, so resolving it only checks the app's own
     * manifest filters. Returning only after the activity is finishing means its toast and
     * database write are already done.
     */
    private fun open(link: String): DeeplinkInterceptorActivity {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(link)).setPackage(context.packageName)
        // The manifest routes the link to the interceptor.
        val target = context.packageManager.resolveActivity(intent, 0)!!.activityInfo.name
        assertEquals(DeeplinkInterceptorActivity::class.java.name, target)
        val activity = stub.launch(DeeplinkInterceptorActivity::class.java, intent).get()
        until { activity.isFinishing }
        return activity
    }

    @Test
    fun signedInTheLinkIsAddedToTheUsersLinks() {
        open(fileLink)
        assertEquals(context.getString(R.string.link_added_successfully), ShadowToast.getTextOfLatestToast())
        val links = LocalFilesDataSource(context).getAllSharedLinksForCurrentUser().blockingGet().map { it.sharedLink }
        // The link is stored in its REST API form, not as the opened web URL.
        assertTrue(links.toString(), "/restapi/public/v2/shareable_link/9b2e7d4c1a0f4e3d8c6b5a4f3e2d1c0b/" in links)
    }

    @Test
    fun anUnknownOrUnsupportedLinkIsRefused() {
        open(MiscUtils.getDefaultBaseUrl() + "/links/0000000000000000000000000000dead/")
        assertEquals(context.getString(R.string.link_not_supported), ShadowToast.getTextOfLatestToast())
        // Cleared so the next assertion reads the second link's toast and not the first one's.
        ShadowToast.reset()
        open(MiscUtils.getDefaultBaseUrl() + "/presentations/nosuchone/")
        assertEquals(context.getString(R.string.link_not_supported), ShadowToast.getTextOfLatestToast())
    }
}
