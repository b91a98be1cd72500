/*
 * Runs the SSO login screen by sending intents into an MVI store and reacting to each view state
 * the store emits. observeStore follows every state. Depending on the state, it posts the state to
 * viewStateEvents and runs a follow-up step, in one order or the other. The follow-ups read or
 * write the Session singleton or start RxJava network calls. Those calls are the login settings,
 * the authorization-code exchange, and the user plus cookies fetch, and their results are
 * dispatched back into the store as new intents. So control cycles store, observer, reaction,
 * dispatch until a Success or Error state ends the flow. Every network subscription is kept in one
 * CompositeDisposable that is disposed in onCleared.
 */
package net.bririvex.nomad.login

import android.app.Application
import android.net.Uri

import androidx.annotation.StringRes
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData

import hu.akarnokd.rxjava.interop.RxJavaInterop

import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.functions.BiFunction
import io.reactivex.schedulers.Schedulers

import java.net.URLEncoder

import kotlin.Pair

import net.bririvex.architecture.events.Event
import net.bririvex.architecture.mvi.Intent
import net.bririvex.architecture.mvi.StoreImpl
import net.bririvex.genericutils.connectivity.NetworkState
import net.bririvex.nomad.R
import net.bririvex.nomad.data.convertUserModelToUser
import net.bririvex.nomad.data.parseUserListResponse
import net.bririvex.nomad.data.api.APIClientFactory
import net.bririvex.nomad.data.api.Errors
import net.bririvex.nomad.data.api.retrofit.models.auth.AuthorizationData
import net.bririvex.nomad.data.api.retrofit.models.user.User
import net.bririvex.nomad.data.authorization.AuthRequestComposer
import net.bririvex.nomad.data.authorization.convertAccessTokenToAuthorizationHeader
import net.bririvex.nomad.data.metrics.MetricsEventHandler
import net.bririvex.nomad.login.mvi.AuthResult
import net.bririvex.nomad.login.mvi.LoginIntent
import net.bririvex.nomad.login.mvi.LoginProcessState
import net.bririvex.nomad.login.mvi.LoginReducer
import net.bririvex.nomad.login.mvi.LoginViewState
import net.bririvex.nomad.login.mvi.Payload
import net.bririvex.nomad.login.mvi.SSOProcessState
import net.bririvex.nomad.session.Session
import net.bririvex.utils.MiscUtils
import net.bririvex.utils.NomadConstants
import net.bririvex.utils.NomadLogger
import net.bririvex.utils.Paths

/**
 * A ViewModel handling the logic of the login flow screen.
 */
class SSOLoginViewModel(application: Application) : AndroidViewModel(application), SSOLoginContract.Presenter {

    /**
     * Every intent from this class goes through this store and its reducer, starting from Idle
     * with an empty payload, and the resulting states reach the observer registered in
     * observeStore.
     */
    private val store = StoreImpl(LoginReducer(), LoginViewState.Idle(Payload.EMPTY))

    /**
     * Each Rx subscription started below is added here, so that onCleared can cancel calls still
     * in flight before their callbacks dispatch further intents.
     */
    private val disposables = CompositeDisposable()

    /**
     * Disposing first stops pending network callbacks from dispatching into the store after the
     * ViewModel is finished.
     */
    override fun onCleared() {
        disposables.dispose()
        super.onCleared()
    }

    /** An event `LiveData` containing updates for the view. The event should be posted only once. */
    override val viewStateEvents = MutableLiveData<Event<LoginViewState>>()

    /**
     * Marks whether the pending reset should be canceled or not.
     */
    override var shouldCancelPendingReset = false

    /**
     * The tag of the fragment which is currently being displayed.
     */
    override var currentFragmentTag: String? = null

    /**
     * Property initializers and init blocks run in textual order, so viewStateEvents above is
     * already created when the observer starts writing to it. Moving this block above that
     * property would break any state delivered during registration.
     */
    init {
        observeStore()
    }

    /**
     * Passes any intent to the store unchanged, so the view can reach every reducer case through
     * this one entry point.
     */
    override fun dispatch(intent: Intent) {
        store.dispatch(intent)
    }

    /**
     * Dispatches the same intent that reactOnIdleState sends when a shareable link is present and
     * nothing is stored.
     */
    override fun startGuest() {
        store.dispatch(LoginIntent.StartGuestLogin)
    }

    override fun onViewActive() {
        NetworkState.startMonitoring()
    }

    private fun observeStore() {
        // For Idle, SSO and Splash the view gets the state before the follow-up runs, and the
        // follow-up may dispatch the next intent. For Error and Success the Session is ended or
        // started first, so the view only sees those states once Session already reflects them.
        store.viewStateLiveData.observeForever { state ->
            when (state) {
                is LoginViewState.Idle -> {
                    notifyViewWithStateAndThen(state) {
                        reactOnIdleState(state.payload.shareableLink)
                    }
                }
                is LoginViewState.SSO -> {
                    notifyViewWithStateAndThen(state) {
                        reactOnSsoState(state.ssoProcessState)
                    }
                }
                is LoginViewState.Splash -> {
                    notifyViewWithStateAndThen(state) {
                        reactOnSplashState(state.loginProcessState)
                    }
                }
                is LoginViewState.Environment -> {
                    // Environment states have no follow-up work and are only forwarded to the
                    // view.
                    notifyViewWithState(state)
                }
                is LoginViewState.Error -> {
                    executeActionAndThenNotifyViewWithState(state) {
                        reactOnErrorState()
                    }
                }
                is LoginViewState.Success -> {
                    executeActionAndThenNotifyViewWithState(state) {
                        reactOnSuccessState(state.loginProcessState)
                    }
                }
            }
        }
    }

    private fun notifyViewWithState(viewState: LoginViewState) {
        // LiveData.setValue must be called on the main thread, which is why the Rx subscriptions
        // below observe on AndroidSchedulers.mainThread before dispatching.
        viewStateEvents.value = Event(viewState)
    }

    private fun notifyViewWithStateAndThen(viewState: LoginViewState, action: () -> Unit) {
        viewStateEvents.value = Event(viewState)
        action()
    }

    private fun executeActionAndThenNotifyViewWithState(viewState: LoginViewState, action: () -> Unit) {
        action()
        viewStateEvents.value = Event(viewState)
    }

    internal fun reactOnIdleState(shareableLink: String?) {
        // A stored session takes priority over a shareable link. If neither exists, nothing is
        // dispatched and the screen stays Idle.
        if (Session.existsStored()) {

            // load the stored session and proceed to the app
            Session.restore()
            val user = Session.requireUser()
            val sessionType = Session.type
            // Guest sessions are restored without tokens. Other session types also pass the stored
            // access and refresh tokens, which a Splash follow-up later uses to refresh the user
            // data.
            if (sessionType == Session.Type.GUEST) {
                store.dispatch(LoginIntent.RestoreSession(user, sessionType))
            } else {
                val accessToken = Session.requireAccessToken()
                val refreshToken = Session.requireRefreshToken()
                store.dispatch(LoginIntent.RestoreSession(user, sessionType, accessToken, refreshToken))
            }

        } else if (shareableLink != null) {
            // start guest access
            store.dispatch(LoginIntent.StartGuestLogin)
        }
    }

    internal fun reactOnSsoState(ssoProcessState: SSOProcessState) {
        when (ssoProcessState) {
            // Only StartedLogin triggers work, which is loading the settings and building the
            // custom tab URL. CustomTabReady is left for the view to open.
            SSOProcessState.StartedLogin -> {
                continueAfterLoginStarted()
            }
            is SSOProcessState.CustomTabReady -> {
                // The custom tab URL is ready. Nothing to do here.
            }
        }
    }

    internal fun reactOnSplashState(loginProcessState: LoginProcessState) {
        // Each Splash sub-state maps to exactly one continuation, and every continuation ends by
        // dispatching another intent.
        when (loginProcessState) {
            is LoginProcessState.RestoredUserSession -> {
                continueAfterRestoredUserSession(loginProcessState)
            }
            is LoginProcessState.RestoredGuestSession -> {
                continueAfterRestoredGuestSession()
            }
            is LoginProcessState.StartedGuest -> {
                continueAfterStartedGuest()
            }
            is LoginProcessState.AuthDataObtained -> {
                continueAfterObtainAuthData(loginProcessState)
            }
            is LoginProcessState.SessionDataObtained -> {
                continueAfterObtainUserData()
            }
        }
    }

    internal fun reactOnErrorState() {
        // Tracked before Session.end because this runs ahead of the view being notified of the
        // error.
        trackMetric("login_fail", 0L)

        // The login and obtaining data events failed, the session is terminated.
        Session.end()
    }

    internal fun reactOnSuccessState(loginProcessState: LoginProcessState) {
        when (loginProcessState) {
            is LoginProcessState.SessionDataObtained -> {
                // Destructuring follows the state's component order: user, accessToken,
                // refreshToken, cookies. Reordering the properties there would silently swap what
                // is passed to Session.start.
                val (user, accessToken, refreshToken, cookies) = loginProcessState
                Session.start(user, accessToken, refreshToken, cookies)
                // Custom dimension 1 receives the user's groups and dimension 2 the VCS server,
                // both before the user ID is set and the success event is sent.
                MetricsEventHandler.setCustomDimension(1, user.getGroups())
                MetricsEventHandler.setCustomDimension(2, MiscUtils.getVCSServerForMetrics())
                MetricsEventHandler.setUserID(user.nvwuid)
                trackMetric("login_success", 0L)
            }
            is LoginProcessState.StartedGuest -> {
                // Guest success starts a guest session with no user, tokens or cookies. Any other
                // process state on Success does nothing here.
                Session.startGuest()
            }
            else -> {}
        }
    }

    //region process the login resulting data

    private fun composeRedirectUrl(): String {
        // The same redirect URL goes URL-encoded into the authorization request and raw into the
        // token exchange in authorizationData. OAuth requires the redirect_uri of the token
        // request to match the one in the authorization request.
        val applicationContext = getApplication<Application>().applicationContext
        val currentEnvironmentHost = applicationContext.getString(R.string.current_environment_host)
        val nomadLoginPathPrefix = applicationContext.getString(R.string.nomad_login_prefix)
        val customLinkHost = applicationContext.getString(R.string.custom_link_host)
        val customLinkScheme = applicationContext.getString(R.string.custom_link_scheme)
        val customLinkPackage = applicationContext.packageName

        return Paths.constructRedirectUrlForEnvironment(currentEnvironmentHost, nomadLoginPathPrefix, customLinkHost,
                customLinkScheme, customLinkPackage)
    }

    /** Triggered when the sso login flow has just started. Loads the login settings and prepares the custom tab URL. */
    private fun continueAfterLoginStarted() {
        RxJavaInterop
                .toV2Observable(APIClientFactory.getAPIClient().loginSettingsObs)
                .doOnSubscribe {
                    // check the connectivity before making the call
                    if (!NetworkState.isOnline()) {
                        // An exception thrown in doOnSubscribe reaches the error callback below.
                        // CannotConnectException is then mapped to internet_connection_required
                        // without any request being made.
                        throw Errors.CannotConnectException("The field fLoginSettings is available, but we don't have a network " + "connection.")
                    }
                }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ loginSettings ->

                    val redirectUriEncoded = URLEncoder.encode(composeRedirectUrl(), "UTF-8")
                    // The verifier is generated once, used to build the request URL, and carried
                    // in CustomTabUrlReady. This lets it come back in AuthDataObtained and be sent
                    // with the authorization code in obtainUserData.
                    val codeVerifier = AuthRequestComposer().generateCodeVerifier()
                    val customTabUrl = AuthRequestComposer().createAuthorizationCodeRequestUri(loginSettings, redirectUriEncoded, codeVerifier)
                    val customTabUri = Uri.parse(customTabUrl)

                    store.dispatch(LoginIntent.CustomTabUrlReady(customTabUri, codeVerifier))

                }) { throwable ->
                    val title = getApplication<Application>().applicationContext.getString(R.string.login_progress_failed)
                    // Any failure, including a bad settings response or URL composition error, is
                    // shown as an error state with the generic failure title.
                    val message = chooseLoginServerErrorMessage(throwable)
                    store.dispatch(LoginIntent.ShowError(title, message))
                }.also { disposables.add(it) }
    }

    /**
     * Triggered when the user session has just been restored from persistent storage.
     *
     * If the network is available, the user info is refreshed in the background.
     *
     * If the network is not available,
     * the saved data are used so we can proceed directly to the next step.
     */
    private fun continueAfterRestoredUserSession(restoredState: LoginProcessState.RestoredUserSession) {
        // When online, the stored tokens are used to refetch the user and cookies, and success
        // dispatches SessionDataObtained. When offline, the stored session data are used as they
        // are and the flow goes straight to the final step.
        if (NetworkState.isOnline()) {
            updateUserData(sessionDataObs(restoredState.accessToken, restoredState.refreshToken))
        } else {
            continueAfterObtainUserData()
        }
    }

    /**
     * Triggered when the guest session has just been restored from persistent storage.
     *
     * Just proceed to the next step, as there is nothing to refresh here.
     */
    private fun continueAfterRestoredGuestSession() {
        continueAfterObtainUserData()
    }

    /**
     * Triggered when the guest session has just been composed. Just proceed to the next step.
     */
    private fun continueAfterStartedGuest() {
        continueAfterObtainUserData()
    }

    /**
     * Triggered when the auth data have just been obtained.
     */
    private fun continueAfterObtainAuthData(obtained: LoginProcessState.AuthDataObtained) {
        // A successful redirect starts the token exchange. An OAuth error from the redirect
        // becomes an error state without any network call.
        when (obtained.authResult) {
            is AuthResult.AuthSuccess -> {
                obtainUserData(obtained.authResult.code, obtained.codeVerifier)
            }
            is AuthResult.AuthError -> {
                val title = getApplication<Application>().applicationContext.getString(R.string.login_progress_failed)
                val message = chooseSSOLoginErrorMessage(obtained.authResult.error, obtained.authResult.errorDescription)
                store.dispatch(LoginIntent.ShowError(title, message))
            }
        }
    }

    /**
     * Triggered when the user data have just been refreshed.
     */
    private fun continueAfterObtainUserData() {
        // Outside production the store is told to show the environment notice instead of going
        // straight into the app.
        if (MiscUtils.getCurrentEnvironment() != Session.Environment.PRODUCTION) {
            store.dispatch(LoginIntent.NotifyNonProduction)
        } else {
            store.dispatch(LoginIntent.ProceedToApp)
        }
    }

    /**
     * Obtains the authorization before calling the further user info method.
     */
    private fun obtainUserData(authorizationCode: String, codeVerifierString: String) {
        // The token exchange runs first and its new tokens feed the user and cookie fetch. A
        // failure in either step reaches the single error handler in updateUserData.
        val authObservable = authorizationData(authorizationCode, codeVerifierString).flatMap { authData ->
            sessionDataObs(authData.accessToken, authData.refreshToken)
        }
        updateUserData(authObservable)
    }

    /**
     * Obtains the user info using the existing/obtained authorization.
     */
    private fun updateUserData(authObservable: Single<SessionData>): Disposable {
        // Callers ignore the returned Disposable because it is already added to disposables here.
        return authObservable
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ sessionData ->
                    store.dispatch(sessionData.toIntent())
                }, { throwable ->
                    val title = getApplication<Application>().applicationContext.getString(R.string.login_progress_failed)
                    val message = chooseLoginServerErrorMessage(throwable)
                    store.dispatch(LoginIntent.ShowError(title, message))
                }).also { disposables.add(it) }
    }

    /**
     * For example, "access_denied" logs the denied-consent message and shows the
     * user-denied-consent text. "unauthorized_client" logs its own message but shows the generic
     * unable-to-login text.
     */
    private fun chooseSSOLoginErrorMessage(error: String, errorDescription: String?): String {
        val applicationContext = getApplication<Application>().applicationContext
        // Only these three OAuth error codes are recognised. Any other value falls back to the
        // generic unable-to-login message.
        val (internalMessageId, userMessageId) = when (error) {
            "access_denied" -> Pair(R.string.login_error_message_denied_consent,
                    R.string.login_error_user_denied_consent)
            "unauthorized_client" -> Pair(R.string.login_error_message_unauthorized_client,
                    R.string.login_error_unable_to_login)
            "invalid_request" -> Pair(R.string.login_error_message_invalid_request,
                    R.string.login_error_unable_to_login)

            else -> Pair(R.string.login_error_unable_to_login,
                    R.string.login_error_unable_to_login)
        }

        // The raw OAuth error and description are logged next to the internal message. A null
        // description appears as "null" in the string template.
        NomadLogger.logError("login", "SSO login error: $error with description: $errorDescription, internal error " +
                "message: ${applicationContext.getString(internalMessageId)}")

        return applicationContext.getString(userMessageId)
    }

    private fun chooseLoginServerErrorMessage(throwable: Throwable): String {
        val applicationContext = getApplication<Application>().applicationContext

        // Examples: a timeout shows internet_connection_required and a 5xx server error shows
        // login_error_server_failure. A 403 with message "old agent" shows login_error_old_agent,
        // while a 403 with any other message falls to login_error_io_exception.
        @StringRes val stringId = when (throwable) {
            is Errors.CannotConnectException -> {
                R.string.internet_connection_required
            }
            is Errors.TimeoutException -> {
                R.string.internet_connection_required
            }
            is Errors.HttpGeneralErrorException -> {
                R.string.internet_connection_required
            }
            is Errors.HttpServerErrorException -> {
                R.string.login_error_server_failure
            }
            is Errors.HttpClientErrorException -> {
                // check if the http error code signs that the provided agent is obsolete

                if (throwable.code == NomadConstants.FORBIDDEN && throwable.message == "old agent") {
                    R.string.login_error_old_agent
                } else if (throwable.code == NomadConstants.UNAUTHORIZED) {
                    R.string.login_error_unable_to_login
                } else {
                    R.string.login_error_io_exception
                }
            }
            else -> {
                // Only exception types not matched above are logged, and they get the same generic
                // IO message as unmatched client errors.
                NomadLogger.logError("onLoginFailed", "Error was not processed.", throwable)
                R.string.login_error_io_exception
            }
        }
        return applicationContext.getString(stringId)
    }
    //endregion

    //region Retrofit Observable calls

    private fun authorizationData(authorizationCode: String, codeVerifierString: String): Single<AuthorizationData> {
        // Sent unencoded here, while the authorization URL carried the encoded form of this same
        // string.
        val redirectUrl = composeRedirectUrl()
        // The interop converts the client's v1 Observable into a v2 Single through toSingle and
        // then takes the response body as the authorization data.
        return RxJavaInterop
                .toV2Single(
                        APIClientFactory.getAPIClient().obtainAuthorizationDataObs(authorizationCode, codeVerifierString, redirectUrl)
                                .toSingle())
                .map { it.body() }
    }

    private fun sessionDataObs(accessToken: String, refreshToken: String): Single<SessionData> {

        val authHeader = convertAccessTokenToAuthorizationHeader(accessToken)

        // zipWith subscribes to both requests and emits only when both succeed. An error from
        // either one fails the whole Single and produces one error state.
        return userDataObs(authHeader).zipWith(APIClientFactory.getAPIClient().sessionCookies(authHeader), BiFunction { user, cookies ->
            SessionData(user, accessToken, refreshToken, cookies)
        })
    }

    private fun userDataObs(authHeader: String): Single<User> {
        return RxJavaInterop
                .toV2Single(APIClientFactory.getAPIClient().user(authHeader).compose(
                        parseUserListResponse("user")).toSingle())
                .map { it.userDatas.first() }
    }

    //endregion

    private fun trackMetric(action: String, value: Long) {
        // Every login metric shares this category and label, and only the action and value differ.
        MetricsEventHandler.trackEvent(
                "USER_ACTION_Android",
                "login",
                action,
                value
        )
    }

    /**
     * Bundles the fetched user with the tokens that fetched it and the session cookies, so one
     * object flows from the zip to the store.
     */
    data class SessionData(val userModel: User, val accessToken: String, val refreshToken: String, val cookies:
    List<String>) {
        /**
         * Converts the API user model into the app's user type before building the intent that the
         * reducer turns into SessionDataObtained.
         */
        fun toIntent(): LoginIntent.SessionDataObtained {
            val user = convertUserModelToUser(userModel)
            return LoginIntent.SessionDataObtained(user, accessToken, refreshToken, cookies)
        }
    }
}
