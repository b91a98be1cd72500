package net.bririvex.nomad.sharedwithme

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.gson.JsonParser
import device.AndroidKeyStoreStandIn
import device.Internet
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.nio.file.Files
import net.bririvex.genericutils.connectivity.NetworkState
import net.bririvex.nomad.main.TabsActivity
import net.bririvex.nomad.session.Session
import net.bririvex.utils.MiscUtils
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import stubserver.StubServer

/**
 * Test support for the sharing jobs: the stub server on the app's port (seeded, in a temp folder that
 * [prepare] may change first), the phone's internet, a signed-in session put up in test code,
 * activities the test starts (closed after it) and waiting for the app's background work.
 */
class SharingRule(private val prepare: ((File) -> Unit)? = null) : ExternalResource() {

    lateinit var dataDir: File
    private lateinit var server: StubServer
    private val started = mutableListOf<ActivityController<out Activity>>()

    override fun before() {
        dataDir = Files.createTempDirectory("sharing").toFile()
        prepare?.let {
            StubServer.start(PORT, dataDir).stop() // seeds the data folder
            it(dataDir)
        }
        server = StubServer.start(PORT, dataDir)
        AndroidKeyStoreStandIn.install()
        Internet.install(PORT)
        // A fresh connectivity probe, at once rather than at the running one's next turn.
        NetworkState.stopMonitoring()
        NetworkState.startMonitoring()
        try {
            waitFor("the phone online") { NetworkState.isOnline() }
        } catch (e: Throwable) {
            server.stop()
            throw e
        }
    }

    override fun after() {
        started.reversed().forEach { runCatching { it.pause().stop().destroy() } }
        Session.end()
        server.stop()
        NetworkState.stopMonitoring()
        NetworkState.startMonitoring()
        // The next test starts offline again, as the phone is without the stand-in.
        runCatching { waitFor("the phone offline", 5000) { !NetworkState.isOnline() } }
        dataDir.deleteRecursively()
    }

    fun <T : Activity> launch(type: Class<T>, intent: Intent? = null): ActivityController<T> =
        Robolectric.buildActivity(type, intent).also { started.add(it) }.setup().also { idle() }

    /** Signs "demo" (the first user) in at the stub sign-in server and puts the session up as signed in. */
    fun signIn() {
        val base = MiscUtils.getDefaultBaseUrl()
        val redirect = URLEncoder.encode("nomad://login", "UTF-8")
        val authorize = URL("$base/o/authorize/?client_id=nomad-android&response_type=code&redirect_uri=$redirect")
            .openConnection() as HttpURLConnection
        authorize.instanceFollowRedirects = false
        val code = authorize.getHeaderField("Location").substringAfter("code=")
        val token = URL("$base/o/token/").openConnection() as HttpURLConnection
        token.requestMethod = "POST"
        token.doOutput = true
        token.setRequestProperty("Content-Type", "application/json")
        token.outputStream.use {
            it.write("""{"client_id":"nomad-android","code":"$code","grant_type":"authorization_code","redirect_uri":"nomad://login"}""".toByteArray())
        }
        val tokens = JsonParser.parseString(token.inputStream.reader().readText()).asJsonObject
        Session.setNewUser("demo", "demo@example.test", "Dana", "Demo", false, listOf("Designers"),
            "7f3c2a10-5b8e-4d21-9c6f-1a2b3c4d5e6f")
        setSessionField("type", Session.Type.NON_VSS)
        setSessionField("accessToken", tokens.get("access_token").asString)
        setSessionField("refreshToken", tokens.get("refresh_token").asString)
    }

    /**
     * Signs in and opens the app on Shared with me, as a link opened from outside does (the tabs'
     * "DeeplinkUri"): the colleague's presentation link, which the app adds and opens in the browser.
     */
    fun openSharedWithMeSignedIn(): TabsActivity {
        signIn()
        val presentation = MiscUtils.getDefaultBaseUrl() + "/presentations/p7c41d2/"
        val intent = Intent(RuntimeEnvironment.getApplication(), TabsActivity::class.java).putExtra("DeeplinkUri", presentation)
        val tabs = launch(TabsActivity::class.java, intent).get()
        waitFor("the shares and the link") { texts(tabs.window.decorView).containsAll(listOf("Team Project", "Site walkthrough")) }
        waitFor("the presentation in the browser") { shadowOf(tabs).peekNextStartedActivity()?.dataString == presentation }
        shadowOf(tabs).nextStartedActivity
        return tabs
    }

    private fun setSessionField(name: String, value: Any) {
        Session::class.java.getDeclaredField(name).apply { isAccessible = true }.set(null, value)
    }

    companion object {
        /** The port the app's base URL strings name. */
        const val PORT = 8642

        fun idle() = shadowOf(Looper.getMainLooper()).idle()

        /** Runs the main looper until [done] holds (background work posts its results there). */
        fun waitFor(what: String, timeoutMillis: Long = 20000, done: () -> Boolean) {
            val end = System.currentTimeMillis() + timeoutMillis
            while (true) {
                idle()
                if (done()) return
                if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
                Thread.sleep(20)
            }
        }

        /** The shown text views' texts under [root]. */
        fun texts(root: View): List<String> = when (root) {
            is TextView -> if (root.isShown) listOf(root.text.toString()) else emptyList()
            is ViewGroup -> (0 until root.childCount).flatMap { texts(root.getChildAt(it)) }
            else -> emptyList()
        }

        /** Clicks the shown view with [text] (through its clickable row, as a finger would). */
        fun click(root: View, text: String) {
            row(root, text).performClick()
            idle()
        }

        fun longClick(root: View, text: String) {
            row(root, text).performLongClick()
            idle()
        }

        private fun row(root: View, text: String): View {
            var view: View? = find(root, text) ?: throw AssertionError("no \"$text\" on the screen: ${texts(root)}")
            while (view != null && !view.isClickable) view = view.parent as? View
            return view ?: throw AssertionError("\"$text\" can't be clicked")
        }

        private fun find(root: View, text: String): View? = when {
            root is TextView && root.isShown && root.text.toString() == text -> root
            root is ViewGroup -> (0 until root.childCount).asSequence().mapNotNull { find(root.getChildAt(it), text) }.firstOrNull()
            else -> null
        }
    }
}
