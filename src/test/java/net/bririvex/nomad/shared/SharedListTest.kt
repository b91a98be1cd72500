/*
 * These Robolectric tests add 24 shares to the stub server's seed, open the Shared tab and check
 * its paging and its share dialogs. setUp edits state.json before the server starts, then signs in
 * and waits for a first page of 20 rows. Tests reach later rows by scrolling, which makes the list
 * ask for the next page. The dialog tests chain three helpers: contextMenu builds
 * ShareWrapperActivity from the intent the tabs recorded, openedDialog waits for the dialog to
 * open, and pageSends plays the web page by handing webview.v1 URLs to the WebView's client.
 */
package net.bririvex.nomad.shared

import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonParser
import java.io.File
import net.bririvex.nomad.R
import net.bririvex.nomad.jobs.ServerSession
import net.bririvex.nomad.jobs.ServerSession.texts
import net.bririvex.nomad.jobs.ServerSession.until
import net.bririvex.nomad.main.TabsActivity
import net.bririvex.nomad.share.ShareWrapperActivity
import net.bririvex.nomad.shared.data.LoadedRoot
import net.bririvex.nomad.shared.data.LoadingRoot
import net.bririvex.nomad.shared.ui.SharedContextMenuButton
import net.bririvex.utils.MiscUtils
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import stubserver.StubServer

/**
 * The "Shared" list (demo shares 24 drawings and a plan: two pages), and from its context menu
 * share with people and manage share links, the server's web dialogs driven over their bridge.
 */
@RunWith(RobolectricTestRunner::class)
class SharedListTest {

    /**
     * Each test gets a fresh data folder, so the edited state.json and the written drawings are
     * not carried into the next test.
     */
    @get:Rule
    val temp = TemporaryFolder()

    private lateinit var server: StubServer
    /**
     * Holds every activity controller a test builds, in creation order, so tearDown can take them
     * down newest first, the share host before the tabs that started it.
     */
    private val started = mutableListOf<ActivityController<*>>()
    private lateinit var tabs: TabsActivity
    /**
     * Looked up on each access, so it follows the fragment's current view; single() fails if there
     * is no SharedFragment or more than one.
     */
    private val list get() = tabs.supportFragmentManager.fragments.filterIsInstance<SharedFragment>().single()
        .requireView().findViewById<RecyclerView>(R.id.sharedRecyclerView)
    /**
     * The web host's page address: openedDialog waits until it is loaded, and pageSends appends
     * event paths to it.
     */
    private val pageUrl get() = tabs.getString(R.string.web_views_url, MiscUtils.getDefaultBaseUrl())

    @Before
    fun setUp() {
        val data = temp.newFolder("data")
        // Starting and stopping the server once makes it write its default files into the folder,
        // which setUp then edits before the real start.
        StubServer.start(0, data).stop() // seeds the data folder
        val state = File(data, "state.json")
        val json = JsonParser.parseString(state.readText()).asJsonObject
        // The 24 drawings plus the seed's Floor plan.pdf make 25 shares: a first page of 20 and a
        // second of 5, matching the item counts awaited below.
        for (k in 1..24) {
            // Zero-padded, so k = 3 gives "Drawing 03.txt", the row the tap test looks for.
            val name = "Drawing %02d.txt".format(k)
            // Each share gets a file under demo's s3 storage; the parent folder is created first
            // so that writeText has somewhere to write.
            File(data, "files/demo/s3/Drawings/$name").apply { parentFile!!.mkdirs() }.writeText("drawing $k")
            // Every added share has the same owner, receiver, view-only permission and date; only
            // the path differs.
            json.getAsJsonArray("shares").add(JsonParser.parseString(
                """{"owner":"demo","storage":"s3","path":"Drawings/$name","with":"colleague","permissions":["view"],"date":"2024-04-01T10:00:00Z"}"""))
        }
        // Written back before ServerSession.start, so the server reads all 25 shares.
        state.writeText(json.toString())
        server = ServerSession.start(data)
        ServerSession.signIn()
        tabs = Robolectric.buildActivity(TabsActivity::class.java).also { started.add(it) }.setup().get()
        tabs.onSharedClicked()
        // The first page is complete at 20 rows; the second page only loads after a scroll.
        until { list.adapter?.itemCount == 20 }
    }

    @After
    fun tearDown() {
        try {
            // The finally block stops the server even if taking down an activity throws.
            started.reversed().forEach { it.pause().stop().destroy() }
        } finally {
            ServerSession.stop(server)
        }
    }

    /**
     * Gathers texts only from rows currently laid out, not from every adapter item, so a name
     * scrolled off screen is missing.
     */
    private fun shown(): List<String> = (0 until list.childCount).flatMap { texts(list.getChildAt(it)) }

    private fun scrollToTheEnd() {
        // Row 19 is the last of the first page; reaching it makes the list load the next page.
        list.scrollToPosition(19)
        until { list.adapter!!.itemCount == 25 }
        // A second scroll, once all 25 items exist, lays out the last rows so that shown() and
        // contextMenu can find them.
        list.scrollToPosition(24)
        until { true }
    }

    @Test
    fun theSharedListLoadsTheNextPageAtTheBottom() {
        assertTrue("Drawing 01.txt" in shown())
        scrollToTheEnd()
        assertTrue(shown().containsAll(listOf("Drawing 24.txt", "Floor plan.pdf")))
    }

    @Test
    fun aTappedRowThenTheBottomListsEachShareOnce() {
        // The view model's LiveData exposes the loading state (LoadingRoot or LoadedRoot), which
        // the rows themselves do not show.
        val fragment = tabs.supportFragmentManager.fragments.filterIsInstance<SharedFragment>().single()
        val models = ViewModelProviders.of(fragment).get(SharedViewModel::class.java).modelsLiveData
        (0 until list.childCount).map { list.getChildAt(it) }.first { "Drawing 03.txt" in texts(it) }.performClick()
        until { true }
        // Makes at most three rounds. Each round that still finds the state short of LoadedRoot
        // scrolls to the last item and waits for a new value.
        repeat(3) {
            if (models.value!!.state != LoadedRoot) {
                val shown = models.value
                list.scrollToPosition(list.adapter!!.itemCount - 1)
                // The identity check (!==) accepts a freshly posted value even if it equals the
                // old one, as long as its state is loading or loaded.
                until { models.value !== shown && (models.value!!.state == LoadingRoot || models.value!!.state == LoadedRoot) }
            }
        }
        val names = models.value!!.models.map { it.name }
        assertEquals(25, names.size)
        // The tap followed by paging must not add any share twice: all 25 names are distinct.
        assertEquals(names.distinct(), names)
    }

    /** The context menu entry [entry] of the row named [name]; the app then starts the web dialog's host. */
    private fun contextMenu(name: String, entry: Int): ShareWrapperActivity {
        // Floor plan.pdf is the 25th row, so the list must be scrolled to the end before its row
        // is laid out.
        scrollToTheEnd()
        // single() fails if the name shows in no row or in more than one.
        val row = (0 until list.childCount).map { list.getChildAt(it) }.single { name in texts(it) }
        menuButton(row)!!.performClick()
        // The entry id is looked up in the latest popup's content and clicked there.
        shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView.findViewById<View>(entry).performClick()
        // Under Robolectric the started activity is only recorded. The test checks that it is the
        // share host and builds it from the same intent.
        val host = shadowOf(tabs).nextStartedActivityForResult
        assertEquals(ShareWrapperActivity::class.java.name, host.intent.component!!.className)
        return Robolectric.buildActivity(ShareWrapperActivity::class.java, host.intent).also { started.add(it) }.setup().get()
    }

    /**
     * Searches a row depth first and returns the first SharedContextMenuButton it finds, or null;
     * the caller's !! turns null into a failure.
     */
    private fun menuButton(view: View): SharedContextMenuButton? = when (view) {
        is SharedContextMenuButton -> view
        is ViewGroup -> (0 until view.childCount).asSequence().mapNotNull { menuButton(view.getChildAt(it)) }.firstOrNull()
        else -> null
    }

    /** What the page does: it navigates to a relative webview.v1 URL, which the app intercepts. */
    private fun pageSends(webView: WebView, event: String) {
        // Calls the client's shouldOverrideUrlLoading directly with pageUrl plus the event, just
        // as the page navigating would.
        shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, pageUrl + event)
        until { true }
    }

    /** The back key, as the web view's key listener gets it (Robolectric's WebView keeps key events to itself). */
    private fun pressBack(webView: WebView) {
        // Reads View's private listener holder by reflection to reach the OnKeyListener the app
        // installed, then sends it a back key-up.
        val info = View::class.java.getDeclaredField("mListenerInfo").apply { isAccessible = true }.get(webView)
        val listener = info.javaClass.getDeclaredField("mOnKeyListener").apply { isAccessible = true }.get(info) as View.OnKeyListener
        listener.onKey(webView, KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        until { true }
    }

    /** The host loads the stub server's dialogs page; when the page is ready, the app opens its dialog. */
    private fun openedDialog(host: ShareWrapperActivity): WebView {
        val webView = host.findViewById<WebView>(R.id.base_web_view)
        until { shadowOf(webView).lastLoadedUrl == pageUrl }
        pageSends(webView, "webview.v1/event/ready")
        // The dialog counts as open once the app has evaluated a call starting with
        // Webview.v1.openDialog(.
        until { shadowOf(webView).lastEvaluatedJavascript?.startsWith("Webview.v1.openDialog(") == true }
        return webView
    }

    @Test
    fun shareWithPeopleOpensTheShareDialogWithTheFileAndReturnsWhenItIsDone() {
        val host = contextMenu("Floor plan.pdf", R.id.share_layout)
        val webView = openedDialog(host)
        val call = shadowOf(webView).lastEvaluatedJavascript
        // The JavaScript call is the failure message, so a mismatch prints what was sent.
        assertTrue(call, call.contains("\"name\":\"dialog-share\"") && call.contains("Floor plan.pdf"))

        // Task 1 reporting success with dialog_closed makes the host finish with the OK result.
        pageSends(webView, "webview.v1/task/1?status=success&result=dialog_closed")
        assertTrue(host.isFinishing)
        assertEquals(ShareWrapperActivity.okResultValue, shadowOf(host).resultIntent.getStringExtra(ShareWrapperActivity.activityResultKey))
    }

    @Test
    fun manageLinksReportsPageEventsAndBackClosesANestedStepFirst() {
        val host = contextMenu("Floor plan.pdf", R.id.share_link_layout)
        val webView = openedDialog(host)
        assertTrue(shadowOf(webView).lastEvaluatedJavascript.contains("\"name\":\"dialog-manage-links\""))

        pageSends(webView, "webview.v1/event/copied_to_clipboard")
        assertEquals(host.getString(R.string.copied_to_clipboard), ShadowToast.getTextOfLatestToast())

        // A delete confirmation is open in the page: back asks the page to close it (task 2).
        pageSends(webView, "webview.v1/event/confirm_link_delete")
        pressBack(webView)
        // With a confirmation open, back only asks the page to dismiss it, as task 2, and the host
        // keeps running.
        assertTrue(shadowOf(webView).lastEvaluatedJavascript.startsWith("Webview.v1.publishDismissDialogEvent({\"task_id\":2"))
        assertFalse(host.isFinishing)

        // Once the page confirms the dismissal, the next back finishes the host with the cancel
        // result.
        pageSends(webView, "webview.v1/task/2?status=success&result=dialog_dismissed&data=")
        pressBack(webView)
        assertTrue(host.isFinishing)
        assertEquals(ShareWrapperActivity.cancelResultValue, shadowOf(host).resultIntent.getStringExtra(ShareWrapperActivity.activityResultKey))
    }
}
