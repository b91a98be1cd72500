/*
 * Opens TabsActivity against ServerRule's stub server and moves to the Account tab in setUp. Each
 * action goes through click, touch or back, which then settle, so screens, dialogs and server
 * replies can land before the next assertion. Helpers look up views by id on the activity, dialogs
 * through ShadowDialog, toasts through ShadowToast and loaded pages through the WebView shadow.
 * Some tests check what the stub server wrote into its data folder.
 */
package net.bririvex.nomad.account

import android.content.DialogInterface
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.EditText
import android.widget.ListView
import android.widget.RadioButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import java.io.File
import net.bririvex.genericutils.connectivity.NetworkState
import net.bririvex.nomad.R
import net.bririvex.nomad.jobs.ServerRule
import net.bririvex.nomad.jobs.ServerSession
import net.bririvex.nomad.jobs.ServerSession.until
import net.bririvex.nomad.main.TabsActivity
import net.bririvex.utils.Paths
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/**
 * The Account tab of a signed-in user (menu and profile, clear local files; announcements;
 * feedback; help, privacy, about; the sign-out entry), from the tab shell, against the
 * stub server.
 */
@RunWith(RobolectricTestRunner::class)
class AccountTest {

    @get:Rule
    val stub = ServerRule(homeInDropbox = true)
    /**
     * tearDown checks isInitialized because setUp can fail before this is assigned.
     */
    private lateinit var controller: ActivityController<TabsActivity>
    /**
     * A getter, so every use reads the controller's current activity.
     */
    private val activity get() = controller.get()

    @Before
    fun setUp() {
        // setup() runs the activity through create, start and resume.
        controller = Robolectric.buildActivity(TabsActivity::class.java).setup()
        settle()
        // The tab label may carry a count such as "Account (2)", so only its start is matched;
        // isShown skips hidden views with the same text.
        click(find(activity.window.decorView) { it is TextView && it.isShown && it.text.startsWith("Account") }!!)
    }

    @After
    fun tearDown() {
        // Running the lifecycle to destroy lets listeners the screen registered be released
        // between tests.
        if (::controller.isInitialized) controller.pause().stop().destroy()
    }

    @Test
    fun menuShowsTheUserAndOpensHelpPrivacyAboutAndSignOut() {
        // The name and email come from the stub server's signed-in user.
        assertEquals("Dana Demo", text<TextView>(R.id.user_name).text)
        assertEquals("demo@example.test", text<TextView>(R.id.user_email).text)
        // The badge is filled asynchronously, so it is polled instead of read once.
        until { text<TextView>(R.id.announcements_button_badge).text == "2" }
        // The Account tab's badge counts the new announcements (and running jobs).
        assertTrue(find(activity.window.decorView) { it is TextView && it.text.toString() == "Account (2)" } != null)

        click(R.id.about_button)
        // The about list has one row per entry of the open_source_products array.
        assertEquals(activity.resources.getStringArray(R.array.open_source_products).size, text<ListView>(R.id.list_view).adapter.count)
        back()
        click(R.id.help_button)
        // The help page is the server base plus the help path, with the embedded flag added as a
        // further query parameter.
        assertEquals(ServerSession.BASE + activity.getString(R.string.preferences_help_URL) + "&embedded=true", loadedUrl())
        back()
        click(R.id.privacy_button)
        assertEquals("https://www.company.example/legal/privacy?embedded=true", loadedUrl())
        back()
        click(R.id.sign_out_button)
        // Sign-out only asks for confirmation here; nothing is confirmed.
        assertEquals(activity.getString(R.string.filelist_logout_question), dialogMessage())
    }

    @Test
    fun announcementsAreListedAndADismissedOneMovesToPrevious() {
        click(R.id.announcements_button)
        // The stub serves two announcements; rows() counts only visible ones.
        until { rows().size == 2 }
        val dropbox = rows().single { it.findViewById<TextView>(R.id.announcementText).text.startsWith("Connect your Dropbox") }

        // Cancelling a row dismisses that announcement and shows an explaining dialog.
        dropbox.findViewById<View>(R.id.announcementsCancelButton).performClick()
        until { ShadowDialog.getLatestDialog() != null }
        assertEquals("You can connect Dropbox later from Preferences in the portal.", dialogMessage())
        // The dismissed announcement leaves the current list.
        until { rows().size == 1 }
        // This button reacts to touch events, not to performClick, so touch() is used.
        touch(R.id.old_button)
        // The previous list then holds exactly the dismissed announcement.
        until { rows().size == 1 && rows()[0].findViewById<TextView>(R.id.announcementText).text.startsWith("Connect your Dropbox") }
    }

    @Test
    fun feedbackIsSentToThePortal() {
        click(R.id.feedback_button)
        // Choosing the idea button is what yields "category_type":"idea" in the stored record.
        text<RadioButton>(R.id.feedback_button_idea).performClick()
        text<EditText>(R.id.feedback_text).setText("Show the file size in the list")
        click(R.id.send_feedback_button)

        // The stub server appends each received feedback as one JSON line in its data folder.
        val kept = File(stub.data, "feedback.jsonl")
        until { kept.exists() }
        // The file's text is the failure message, to show what was actually stored.
        assertTrue(kept.readText(), kept.readText().contains("\"feedback_text\":\"Show the file size in the list\""))
        assertTrue(kept.readText().contains("\"category_type\":\"idea\""))
        // A successful send clears the text field.
        until { text<EditText>(R.id.feedback_text).text.isEmpty() }
        assertEquals(activity.getString(R.string.feedback_successfully_sent_message), ShadowToast.getTextOfLatestToast())

        // The closed screen no longer listens: going offline later keeps the app's connectivity watch running.
        back()
        stub.server.stop()
        until { !NetworkState.isOnline() }
        assertTrue(NetworkState.isMonitoring())
    }

    @Test
    fun feedbackLeftBeforeThePortalAnswersReachesNoClosedScreen() {
        // An error on the main looper's Rx scheduler goes to the thread's handler, which ends the app.
        val thread = Thread.currentThread()
        // The previous handler is kept so the finally block can restore it for later tests.
        val crashHandler = thread.uncaughtExceptionHandler
        var crash: Throwable? = null
        // A crash is recorded instead of ending the run, so it can be asserted on.
        thread.uncaughtExceptionHandler = Thread.UncaughtExceptionHandler { _, e -> crash = e }
        try {
            click(R.id.feedback_button)
            text<EditText>(R.id.feedback_text).setText("Dark mode")
            // performClick without settling, so the screen is left before the portal can answer.
            text<View>(R.id.send_feedback_button).performClick()
            back()
            // Polls for one second so a late reply arrives while the feedback screen is already
            // closed.
            val end = System.currentTimeMillis() + 1000
            until { System.currentTimeMillis() > end }
        } finally {
            thread.uncaughtExceptionHandler = crashHandler
        }
        // Any error the late reply raised on the main thread would have been caught here.
        assertNull(crash)
    }

    @Test
    fun clearLocalFilesDeletesTheDownloadedCopies() {
        // A file under the user's files directory stands for a downloaded copy.
        val copy = File(Paths.userFilesDirectory(), "s3/Projects/Notes.txt").apply { parentFile!!.mkdirs(); writeText("downloaded") }

        click(R.id.clear_local_files_button)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Deletion runs asynchronously after confirming, so it is polled.
        until { !copy.exists() }

        assertFalse(copy.exists())
        // The cache-cleared toast confirms the action finished.
        until { ShadowToast.getTextOfLatestToast() == activity.getString(R.string.on_cache_cleared_message) }
    }

    /**
     * A condition that is always true; used as the settle step after every action.
     */
    private fun settle() = until { true }

    /**
     * Returns any view type by id; the name does not restrict it to text views.
     */
    private fun <T : View> text(id: Int): T = activity.findViewById<T>(id)

    /**
     * Depth-first and pre-order: returns the first matching view, or null if none matches.
     */
    private fun find(view: View, match: (View) -> Boolean): View? {
        if (match(view)) return view
        // Stops at the first child subtree that yields a match.
        if (view is ViewGroup) for (i in 0 until view.childCount) find(view.getChildAt(i), match)?.let { return it }
        return null
    }

    private fun click(id: Int) = click(activity.findViewById<View>(id))

    /**
     * Settling after the click lets the resulting screen or request complete.
     */
    private fun click(view: View) {
        view.performClick()
        settle()
    }

    /** The announcements section buttons act on touch. */
    private fun touch(id: Int) {
        val view = activity.findViewById<View>(id)
        // A down and an up at (1, 1) form a tap on the view.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1f, 1f, 0))
        settle()
    }

    private fun back() {
        // Back closes the current Account sub-screen.
        activity.onBackPressed()
        settle()
    }

    /**
     * Reads the last URL loaded into the web view through its shadow, not from the page.
     */
    private fun loadedUrl() = shadowOf(activity.findViewById<WebView>(R.id.web_view)).lastLoadedUrl

    /**
     * Reads the standard message view of the most recently shown dialog.
     */
    private fun dialogMessage() = ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text.toString()

    private fun rows(): List<View> {
        val list = activity.findViewById<ListView>(R.id.announcementsListView)
        // Rows are built fresh from the adapter with no view to reuse, and only those whose item
        // layout is visible count, so hidden entries are left out.
        return (0 until list.adapter.count).map { list.adapter.getView(it, null, list) }
            .filter { it.findViewById<View>(R.id.announcement_item_layout).visibility == View.VISIBLE }
    }
}
