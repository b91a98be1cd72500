/*
 * Keeps the process-wide login state: session type, user, access and refresh tokens, cookies and
 * environment. start, startGuest and storeNewAccessToken update the fields and then persist them
 * as a JSON string through PreferencesConstants. restore reads that string back once existsStored
 * confirms it is there. Tokens are written encrypted with the user's login and a fresh
 * initialization vector, while cookies are never part of the stored JSON and live only in memory.
 * end resets the fields and removes the stored JSON.
 */
package net.bririvex.nomad.session

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import net.bririvex.nomad.data.PreferencesConstants
import net.bririvex.nomad.security.SecurityFactory
import net.bririvex.nomad.security.SecurityUtils
import net.bririvex.nomad.session.Session.Type.*

object Session {

    private const val USER_KEY = "user"
    private const val LOGIN_MODE_KEY = "loginMode"
    private const val ACCESS_TOKEN_KEY = "accessToken"
    private const val REFRESH_TOKEN_KEY = "refreshToken"
    private const val INITIALIZATION_VECTOR_KEY = "initializationVector"

    // Persisted by ordinal, so reordering the Type values changes what previously stored sessions
    // restore as.
    var type: Type = Type.NOT_ACTIVE
        private set
    var accessToken: String? = null
        private set
    private var refreshToken: String? = null
    private var user: User? = null
    private lateinit var initializationVector: String
    val cookieStore: CookieStore by lazy { CookieStore() }
    var environment: Environment = Environment.TEST
        private set

    fun start(user: User, accessToken: String, refreshToken: String, cookies: List<String>) {
        this.user = user
        // The type follows the user's isVss flag, so a user with isVss true gives VSS and any
        // other user gives NON_VSS.
        type = if (user.isVss) VSS else NON_VSS
        this.accessToken = accessToken
        this.refreshToken = refreshToken
        cookieStore.addSessionCookies(cookies)
        store()
    }

    fun startGuest() {
        user = User.guestUser
        type = GUEST
        store()
    }

    fun end() {
        user = null
        type = NOT_ACTIVE
        accessToken = null
        refreshToken = null
        cookieStore.clearSessionCookies()
        PreferencesConstants.removeSessionPrivateMode()
    }

    fun storeNewAccessToken(newAccessToken: String) {
        accessToken = newAccessToken
        store()
    }

    // Unlike start, this does not call store, and the stored JSON never carries cookies in any
    // case.
    fun replaceOldCookiesWithNew(cookies: List<String>) {
        cookieStore.clearSessionCookies()
        cookieStore.addSessionCookies(cookies)
    }

    // Store
    private fun store() {
        PreferencesConstants.setSessionPrivateMode(serialize())
    }

    fun existsStored(): Boolean {
        return PreferencesConstants.getSessionPrivateMode() != null
    }

    // Precondition: existsStored returned true, otherwise the !! throws.
    fun restore() {
        val sessionState = PreferencesConstants.getSessionPrivateMode()
        deserialize(sessionState!!)
    }

    fun isActive(): Boolean {
        return type != NOT_ACTIVE
    }

    fun requireUser(): User {
        return user ?: throw IllegalStateException("Required user data from Session, but it's null")
    }

    // Only replaces the in-memory user; nothing is persisted until the next store.
    fun setNewUser(login: String, email: String, firstName: String, lastName: String, isVss: Boolean, groups: List<String>, nvwuid: String) {
        user = User(login, email, firstName, lastName, isVss, groups, nvwuid)
    }

    fun requireAccessToken(): String {
        return accessToken ?: throw IllegalStateException("Tried to retrieve accessToken but it's null. Session type is $type")
    }

    fun requireRefreshToken(): String {
        return refreshToken ?: throw IllegalStateException("Tried to retrieve refreshToken but it's null. Session type is $type")
    }

    // A GUEST session writes only the user and the type. Every other type also needs a non-null
    // user, because requireUser throws otherwise, and writes an IV plus both tokens encrypted with
    // the login as the first argument.
    private fun serialize(): String {
        val sessionInfo = JsonObject()
        sessionInfo.addProperty(USER_KEY, Gson().toJson(this.user))
        sessionInfo.addProperty(LOGIN_MODE_KEY, type.ordinal)
        if (type != GUEST) {
            // A fresh initialization vector is generated on every store
            initializationVector = SecurityUtils.generateNewInitializationVector()
            sessionInfo.addProperty(INITIALIZATION_VECTOR_KEY, initializationVector)
            val userId = requireUser().login
            sessionInfo.addProperty(ACCESS_TOKEN_KEY, SecurityFactory.newSecurityManagerInstance().getEncryptedValue(userId, accessToken, initializationVector))
            sessionInfo.addProperty(REFRESH_TOKEN_KEY, SecurityFactory.newSecurityManagerInstance().getEncryptedValue(userId, refreshToken, initializationVector))
        }
        return sessionInfo.toString()
    }

    // Mirrors serialize: the type is read first because it decides whether the IV and encrypted
    // tokens are present. For GUEST the existing token fields are left as they are.
    private fun deserialize(jsonEncodedState: String) {

        val jsonParser = JsonParser()
        val sessionInfo = jsonParser.parse(jsonEncodedState).asJsonObject

        val typeOrdinal = sessionInfo.getAsJsonPrimitive(LOGIN_MODE_KEY).asInt
        type = Type.values()[typeOrdinal]

        val userJson = sessionInfo.get(USER_KEY).asString
        user = Gson().fromJson(userJson, User::class.java)

        if (type != GUEST) {
            // This is the same IV that serialize saved when it encrypted these tokens, read back
            // so both decryptions use it.
            initializationVector = sessionInfo.get(INITIALIZATION_VECTOR_KEY).asString
            val userId = requireUser().login
            val encryptedAccessToken = sessionInfo.get(ACCESS_TOKEN_KEY).asString
            accessToken = SecurityFactory.newSecurityManagerInstance().getDecryptedValue(userId, encryptedAccessToken, initializationVector)
            val encryptedRefreshToken = sessionInfo.get(REFRESH_TOKEN_KEY).asString
            refreshToken = SecurityFactory.newSecurityManagerInstance().getDecryptedValue(userId, encryptedRefreshToken, initializationVector)
        }
    }

    enum class Type {
        NOT_ACTIVE, NON_VSS, VSS, GUEST
    }

    enum class Environment {
        PRODUCTION, STAGING, TEST,POLARIS
    }

}
