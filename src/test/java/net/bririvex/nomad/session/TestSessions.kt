package net.bririvex.nomad.session

import device.AndroidKeyStoreStandIn
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/**
 * Puts Session in a signed-in state for a test. A signed-in session can't be stored (its cipher
 * comes from the hidden native library), so the fields Session.start would set are set here.
 */
object TestSessions {

    private const val SERVER = "http://127.0.0.1:8642"
    private const val REDIRECT = "nomad://login"

    fun signIn(login: String = "demo", vss: Boolean = false, accessToken: String = "test-access-token") {
        AndroidKeyStoreStandIn.install()
        Session.setNewUser(login, "$login@example.test", "Test", "User", vss, emptyList(), "uid-$login")
        set("type", if (vss) Session.Type.VSS else Session.Type.NON_VSS)
        set("accessToken", accessToken)
        set("refreshToken", "test-refresh-token")
    }

    /**
     * Signs the stub server's first user ("demo") in through its OAuth endpoints, so the app's
     * requests carry a token the server knows. vss makes the user paid on the app's side only.
     */
    fun signInOnStubServer(vss: Boolean = false) {
        val authorize = URL("$SERVER/o/authorize/?client_id=nomad-android&response_type=code&redirect_uri=" +
            URLEncoder.encode(REDIRECT, "UTF-8")).openConnection() as HttpURLConnection
        authorize.instanceFollowRedirects = false
        val location = authorize.getHeaderField("Location") ?: error("no redirect from the stub server")
        val code = Regex("code=([^&]+)").find(location)!!.groupValues[1]
        val token = URL("$SERVER/o/token/").openConnection() as HttpURLConnection
        token.requestMethod = "POST"
        token.doOutput = true
        token.setRequestProperty("Content-Type", "application/json")
        token.outputStream.use {
            it.write("""{"client_id":"nomad-android","grant_type":"authorization_code","code":"$code","redirect_uri":"$REDIRECT"}""".toByteArray())
        }
        val body = token.inputStream.bufferedReader().readText()
        val accessToken = Regex("\"access_token\"\\s*:\\s*\"([^\"]+)\"").find(body)!!.groupValues[1]
        signIn("demo", vss, accessToken)
    }

    fun guest() {
        AndroidKeyStoreStandIn.install()
        Session.startGuest()
    }

    fun end() {
        AndroidKeyStoreStandIn.install()
        Session.end()
    }

    private fun set(field: String, value: Any?) {
        Session::class.java.getDeclaredField(field).apply { isAccessible = true }.set(Session, value)
    }
}
