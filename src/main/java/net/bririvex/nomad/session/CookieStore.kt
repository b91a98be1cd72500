/*
 * Holds the current session's HTTP cookies in memory, keyed by cookie name, and renders them as
 * one header-style string. A separate language cookie, built once from the default locale, sits
 * outside that map, so clearing session cookies never removes it.
 */
package net.bririvex.nomad.session

import net.bririvex.utils.MiscUtils
import java.net.HttpCookie
import java.util.HashMap
import java.util.Locale

class CookieStore {

    /**
     * Keyed by cookie name, so a later cookie with the same name replaces the earlier one.
     */
    private val cookies: MutableMap<String, HttpCookie> = HashMap<String, HttpCookie>()
    private val languageCookie: HttpCookie
    private var cookiesString: String? = null

    val languageCookieAsString: String
        get() = languageCookie.toString() + ";"

    init {
        val languageCode = MiscUtils.getLanguageCodeForCookie(Locale.getDefault())
        this.languageCookie = HttpCookie(MiscUtils.getLanguageCookieKey(), languageCode)
    }

    fun addSessionCookies(cookiesStrings: List<String>) {
        if (cookiesStrings.isNotEmpty()) {
            cookiesString = cookiesStrings.toString()
            for (cookieString in cookiesStrings) {
                val receivedCookies = HttpCookie.parse(cookieString)
                for (c in receivedCookies) {
                    val cookieName = c.name
                    cookies[cookieName] = c
                }
            }
        }
    }

    fun hasAnySessionCookiesStored(): Boolean {
        return cookies.isNotEmpty()
    }

    /**
     * Order follows the HashMap, not arrival order; each cookie's toString is followed by a
     * semicolon, so cookies a=1 and b=2 can come out as a=1;b=2;.
     */
    fun getAllCookies(): String {
        val builder = StringBuilder()

        for (cookie in cookies.values) {
            builder.append(cookie.toString())
            builder.append(";")
        }

        return builder.toString()
    }

    fun clearSessionCookies() {
        cookies.clear()
    }

}
