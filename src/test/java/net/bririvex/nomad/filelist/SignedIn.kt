package net.bririvex.nomad.filelist

import device.AndroidKeyStoreStandIn
import android.os.Looper
import device.Internet
import net.bririvex.genericutils.connectivity.NetworkState
import net.bririvex.nomad.session.Session
import net.bririvex.nomad.session.User
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import stubserver.StubServer
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.nio.file.Files

/**
 * Test support for the Files tab and uploads: the stub server on the port the app's base URL names,
 * over a fresh data folder, and the app's Session put in the signed-in state of the server's first
 * user (demo) as sign-in would leave it (access token, user, session cookie). A signed-in session
 * can't be stored (its cipher is the hidden native library's), so the state is set here in memory only.
 */
class SignedIn {
    val dataDir: File = Files.createTempDirectory("stub-data").toFile()
    val server: StubServer = StubServer.start(PORT, dataDir)
    val base = "http://127.0.0.1:$PORT"
    lateinit var accessToken: String

    /** Signs demo in as the browser would (authorize, token, temporary token, promote to session). */
    fun start(): SignedIn {
        AndroidKeyStoreStandIn.install()
        val redirect = "nomad://login"
        val code = open("/o/authorize/?client_id=nomad-android&response_type=code&redirect_uri=$redirect")
            .getHeaderField("Location").substringAfter("code=").substringBefore("&")
        accessToken = JSONObject(read(open("/o/token/", JSONObject().put("client_id", "nomad-android")
            .put("grant_type", "authorization_code").put("code", code).put("redirect_uri", redirect).toString())))
            .getString("access_token")
        val temporary = JSONObject(read(open("/api/v2/public/users/@current/api-token/@temp/", "{}", accessToken))).getString("token")
        val cookies = open("/accounts/promote-to-session/$temporary/").headerFields
            .filterKeys { it.equals("Set-Cookie", true) }.values.flatten()
        val u = JSONObject(read(open("/api/public/v0.2/user/", null, accessToken))).getJSONArray("objects").getJSONObject(0)
        val user = User(u.getString("login"), u.getString("email"), u.getString("first_name"), u.getString("last_name"),
            u.getBoolean("is_vss"), listOf(), u.getString("nvwuid"))
        set("user", user)
        set("type", if (user.isVss) Session.Type.VSS else Session.Type.NON_VSS)
        set("accessToken", accessToken)
        set("refreshToken", "unused")
        Session.replaceOldCookiesWithNew(cookies)
        online()
        return this
    }

    /** The phone is online: its internet check reaches the stub server; the app's watch is started anew on this test's looper. */
    fun online() {
        Internet.install(PORT)
        NetworkState.stopMonitoring()
        NetworkState.startMonitoring()
        val until = System.currentTimeMillis() + 10000
        while (!NetworkState.isOnline() && System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    fun stop() {
        Session.end()
        server.stop()
    }

    /** A file of the server's data folder (owner/storage/path). */
    fun file(path: String) = File(dataDir, "files/$path")

    private fun set(name: String, value: Any?) {
        Session::class.java.getDeclaredField(name).apply { isAccessible = true }.set(null, value)
    }

    fun open(path: String, body: String? = null, token: String? = null): HttpURLConnection =
        (URL(base + path).openConnection() as HttpURLConnection).apply {
            instanceFollowRedirects = false
            token?.let { setRequestProperty("Authorization", "Token $it") }
            if (body != null) {
                requestMethod = "POST"
                doOutput = true
                setRequestProperty("Content-Type", "application/json")
                outputStream.use { it.write(body.toByteArray()) }
            }
            responseCode
        }

    fun read(c: HttpURLConnection) = c.inputStream.use { String(it.readBytes()) }

    companion object {
        /** The port of the app's base URL strings (res/values). */
        const val PORT = 8642
    }
}
