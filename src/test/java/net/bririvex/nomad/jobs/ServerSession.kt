package net.bririvex.nomad.jobs

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider
import device.AndroidKeyStoreStandIn
import device.AppLauncher
import device.Internet
import java.io.File
import java.nio.file.Files
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.security.MessageDigest
import java.util.Base64
import net.bririvex.genericutils.connectivity.NetworkState
import net.bririvex.nomad.data.api.retrofit.APIClient
import net.bririvex.nomad.data.convertUserModelToUser
import net.bririvex.nomad.data.authorization.convertAccessTokenToAuthorizationHeader
import net.bririvex.nomad.database.NomadDatabase
import net.bririvex.nomad.filelist.FileListState
import net.bririvex.nomad.notifications.NotificationStream
import net.bririvex.nomad.session.Session
import net.bririvex.nomad.session.User
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import stubserver.StubServer

/**
 * Test support for the signed-in jobs: the stub server on the port the app's base URL strings name,
 * a signed-in Session, waiting for the app's background work and finding views by text. A signed-in
 * session can't be stored (its cipher comes from the hidden native library), so the session's fields
 * are set here in test code, after a real sign-in against the stub's sign-in server through the app's APIClient.
 */
object ServerSession {
    const val PORT = 8642
    const val BASE = "http://127.0.0.1:$PORT"
    const val REDIRECT = "$BASE/nomad/login/"

    /**
     * Starts the server on the seed data; with homeInDropbox the first user's Home (s3) files are
     * in Dropbox instead, so the Files tab, which opens on Home, starts on an empty folder.
     */
    fun start(dataDir: File, homeInDropbox: Boolean = false): StubServer {
        AndroidKeyStoreStandIn.install()
        Internet.install(PORT)
        APIClient.getInstance().clear()
        freshProcess()
        if (homeInDropbox) {
            StubServer.start(0, dataDir).stop()
            check(File(dataDir, "files/demo/s3").renameTo(File(dataDir, "files/demo/dropbox")))
            File(dataDir, "files/demo/s3").mkdir()
        }
        val server = StubServer.start(PORT, dataDir)
        AppLauncher.startProviders()
        // The app's connectivity watch outlives a test in Robolectric: it is started anew on this test's looper.
        NetworkState.stopMonitoring()
        NetworkState.startMonitoring()
        until { NetworkState.isOnline() }
        return server
    }

    /**
     * Robolectric gives each test a new app in the same JVM; what a new process would start without
     * is reset here: the Room database the first app opened (emptied, as on a fresh install),
     * AndroidX's view model factory and FileProvider's roots (both keep the first app's), the
     * Files tab's first-run flag (as signing out clears it) and the connectivity watch's consumers
     * (screens of earlier tests that never unregistered).
     */
    private fun freshProcess() {
        val database = NomadDatabase.getInstance(RuntimeEnvironment.getApplication())
        Thread { database.clearAllTables() }.apply { start() }.join()
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("sInstance")
            .apply { isAccessible = true }.set(null, null)
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        FileListState.clear()
        (NetworkState::class.java.getDeclaredField("connectivityChangesConsumers").apply { isAccessible = true }.get(NetworkState) as MutableList<*>).clear()
    }

    /** Ends what the app's singletons hold (the socket, the session, cached login settings) and stops the server. */
    fun stop(server: StubServer) {
        NotificationStream.getInstance().stop()
        Thread.sleep(300) // the socket's close packet is sent with the session's token
        CurrentJobsState.getInstance().clear()
        Session.end()
        APIClient.getInstance().clear()
        server.stop()
    }

    /** An authorization code from the sign-in server's authorize page (it signs in the data folder's first user). */
    fun authorizationCode(verifier: String): String {
        val challenge = Base64.getUrlEncoder().withoutPadding()
            .encodeToString(MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray()))
        val url = "$BASE/o/authorize/?client_id=nomad-android&response_type=code&code_challenge_method=S256" +
            "&code_challenge=$challenge&redirect_uri=" + URLEncoder.encode(REDIRECT, "UTF-8")
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.instanceFollowRedirects = false
        val location = connection.getHeaderField("Location")
        connection.disconnect()
        return location.substringAfter("code=").substringBefore("&")
    }

    /** Signs in through the app's APIClient and puts Session in the signed-in state; vss flips the paid-service flag. */
    fun signIn(vss: Boolean = false): User {
        val verifier = "test-verifier-0123456789-abcdefghijklmnopqrstuvwxyz"
        val api = APIClient.getInstance()
        val tokens = await(api.obtainAuthorizationDataObs(authorizationCode(verifier), verifier, REDIRECT)).body()!!
        val header = convertAccessTokenToAuthorizationHeader(tokens.accessToken!!)
        val user = convertUserModelToUser(await(api.user(header)).body()!!.userDatas[0]).copy(isVss = vss)
        signIn(user, tokens.accessToken!!, tokens.refreshToken)
        Session.cookieStore.addSessionCookies(awaitSingle(api.sessionCookies(header)))
        return user
    }

    /** Puts Session in the signed-in state of [user] without a server (for screens that don't call it). */
    fun signIn(user: User, accessToken: String = "test-access-token", refreshToken: String? = "test-refresh-token") {
        AndroidKeyStoreStandIn.install()
        set("user", user)
        set("type", if (user.isVss) Session.Type.VSS else Session.Type.NON_VSS)
        set("accessToken", accessToken)
        set("refreshToken", refreshToken)
    }

    /** A user as the stub server's seed data has them. */
    fun user(login: String = "demo", vss: Boolean = false) =
        User(login, "$login@example.test", "Test", "User", vss, emptyList(), "uid-$login")

    fun guest() {
        AndroidKeyStoreStandIn.install()
        Session.startGuest()
    }

    fun signOut() {
        AndroidKeyStoreStandIn.install()
        Session.end()
    }

    /** Waits until the app's NotificationStream socket is connected and has had time to subscribe. */
    fun awaitStreamConnected(): io.socket.client.Socket {
        val field = NotificationStream::class.java.getDeclaredField("fSocket").apply { isAccessible = true }
        until { (field.get(NotificationStream.getInstance()) as io.socket.client.Socket?)?.connected() == true }
        val socket = field.get(NotificationStream.getInstance()) as io.socket.client.Socket
        val end = System.currentTimeMillis() + 500
        until { System.currentTimeMillis() > end }
        return socket
    }

    private fun set(name: String, value: Any?) {
        val field = Session::class.java.getDeclaredField(name)
        field.isAccessible = true
        field.set(Session, value)
    }

    /** Runs the main looper until the condition holds (the app delivers its results there). */
    fun until(timeoutMillis: Long = 15000, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + timeoutMillis
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "Timed out waiting" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun <T> await(observable: rx.Observable<T>): T {
        var result: T? = null
        var error: Throwable? = null
        var done = false
        observable.last().subscribe({ result = it; done = true }, { error = it; done = true })
        until { done }
        error?.let { throw it }
        return result!!
    }

    fun <T> awaitSingle(single: io.reactivex.Single<T>): T {
        var result: T? = null
        var error: Throwable? = null
        single.subscribe({ result = it }, { error = it })
        until { result != null || error != null }
        error?.let { throw it }
        return result!!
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
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun longClick(root: View, text: String) {
        row(root, text).performLongClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun row(root: View, text: String): View {
        // a list that refreshes drops its rows for a moment, so the text is awaited (with no idle after it)
        val deadline = System.currentTimeMillis() + 15000
        while (find(root, text) == null && System.currentTimeMillis() < deadline) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) }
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

/**
 * For each test: the stub server over a fresh copy of its seed data, demo signed in unless [vss] is
 * null, and the activities the test launches closed after it (a screen left open would still get the
 * app's connectivity changes in the next test).
 */
class ServerRule(private val vss: Boolean? = false, private val homeInDropbox: Boolean = false) : ExternalResource() {
    lateinit var data: File
    lateinit var server: StubServer
    private val started = mutableListOf<ActivityController<out Activity>>()

    fun <T : Activity> launch(type: Class<T>, intent: Intent? = null): ActivityController<T> =
        Robolectric.buildActivity(type, intent).also { started.add(it) }.setup()

    override fun before() {
        data = Files.createTempDirectory("stub-data").toFile()
        server = ServerSession.start(data, homeInDropbox)
        try {
            vss?.let { ServerSession.signIn(it) }
        } catch (e: Throwable) {
            after()
            throw e
        }
    }

    override fun after() {
        started.reversed().forEach { runCatching { it.pause().stop().destroy() } }
        ServerSession.stop(server)
        data.deleteRecursively()
    }
}
