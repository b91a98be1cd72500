/*
 * Replaces the WebView's cookies with the session's cookies. Each non-empty ';'-separated entry is
 * set for the API base URL, so "a=1;b=2" gives two setCookie calls, and flush then persists them.
 */
package net.bririvex.nomad.share

import android.webkit.CookieManager

import kotlin.jvm.JvmStatic

import net.bririvex.nomad.data.api.APIClientFactory
import net.bririvex.nomad.session.Session

object WebViewCookieHandler {

    @JvmStatic
    fun handleSessionCookie() {
        val cookieManager = CookieManager.getInstance()

        removeCookies()

        cookieManager.setAcceptCookie(true)
        setCookies(cookieManager)

        cookieManager.flush()
    }

    private fun setCookies(cookieManager: CookieManager) {
        Session.cookieStore.getAllCookies().split(';')
                .filter { cookie -> cookie.isNotEmpty() }
                .forEach { cookie -> cookieManager.setCookie(APIClientFactory.getAPIClient().baseUrl, cookie) }
    }

    @JvmStatic
    fun removeCookies() {
        CookieManager.getInstance().removeAllCookies(null)
    }
}
