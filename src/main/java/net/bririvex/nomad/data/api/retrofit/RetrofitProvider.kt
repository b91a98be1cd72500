/*
 * Builds and caches Retrofit instances keyed by RetrofitParameters, each with its own
 * OkHttpClient. getRetrofit checks the cache and on a miss calls buildRetrofit, which chooses a
 * header-rewriting function by the SETTINGS value and hands it to buildHttpClient. There, the
 * first interceptor rebuilds every outgoing request's headers with that function, the token
 * interceptor is added after it for non-DEFAULT settings, and optional timeout and redirect values
 * are applied. The cache map and the shared Retrofit.Builder are plain mutable state without
 * synchronization, and clearCache makes later calls rebuild.
 */
package net.bririvex.nomad.data.api.retrofit

import java.util.Locale
import java.util.concurrent.TimeUnit
import net.bririvex.nomad.app.BririvexApp
import net.bririvex.nomad.data.authorization.TokenInterceptor
import net.bririvex.nomad.data.authorization.convertAccessTokenToAuthorizationHeader
import net.bririvex.nomad.session.CookieStore
import net.bririvex.nomad.session.Session
import net.bririvex.utils.MiscUtils
import net.bririvex.utils.NomadLogger
import okhttp3.Headers
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import retrofit2.Retrofit
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

class RetrofitProvider(
    private val cookieStore: CookieStore,
    private val tokenInterceptor: TokenInterceptor
) {

    /**
     * Lookups rely on RetrofitParameters equality, so calls with equal parameters share one
     * Retrofit and one OkHttpClient.
     */
    private val cachedRetrofits = mutableMapOf<RetrofitParameters, Retrofit>()

    /**
     * One builder serves every build: buildRetrofit replaces client and baseUrl on it each time
     * before build(), while the Gson converter and RxJava call adapter stay shared.
     */
    private val retrofitBuilder: Retrofit.Builder = Retrofit.Builder()
        .addConverterFactory(GsonConverterFactory.create())
        .addCallAdapterFactory(RxJavaCallAdapterFactory.create())

    fun clearCache() {
        NomadLogger.logDebug(LOG_TAG, "Clear cache")
        cachedRetrofits.clear()
    }

    fun getRetrofit(parameters: RetrofitParameters): Retrofit {
        NomadLogger.logDebug(LOG_TAG, "In getRetrofit, parameters are $parameters. Cache size: ${cachedRetrofits.size}")
        // On a miss the new instance is stored before it is returned, so it is reused until
        // clearCache empties the map.
        return cachedRetrofits[parameters] ?: buildRetrofit(parameters).also { cachedRetrofits[parameters] = it }
    }

    fun getRetrofit(baseUrl: String, settings: APIClient.SETTINGS): Retrofit {
        return getRetrofit(RetrofitParameters(baseUrl, settings))
    }

    private fun buildRetrofit(parameters: RetrofitParameters): Retrofit {
        // Each lambda captures parameters, so baseUrl, csrfCookie and additionalHeaders are fixed
        // when the client is built, while the cookie store and Session token are read again for
        // every request.
        val client = when (parameters.settings) {
            APIClient.SETTINGS.DEFAULT ->
                buildHttpClient({ baseHeaders -> defaultHeadersBuilder(baseHeaders, parameters.additionalHeaders) }, parameters)
            APIClient.SETTINGS.SSO ->
                buildHttpClient({ baseHeaders -> ssoHeadersBuilder(baseHeaders, parameters.baseUrl, parameters.csrfCookie) }, parameters)
            APIClient.SETTINGS.PORTAL ->
                buildHttpClient({ baseHeaders -> portalHeadersBuilder(baseHeaders) }, parameters)
        }

        return retrofitBuilder
            .client(client)
            .baseUrl(parameters.baseUrl)
            .build()
    }

    private fun buildHttpClient(headersBuilderProvider: (Headers) -> Headers.Builder, parameters: RetrofitParameters): OkHttpClient {
        // Added before the token interceptor, so the rewritten headers are what tokenInterceptor
        // receives.
        val builder = OkHttpClient.Builder().addInterceptor { chain ->
            chain.proceed(getRequestWithUpdatedHeaders(headersBuilderProvider, chain))
        }
        return addTokenInterceptor(builder, parameters.settings)
                .setTimeouts(parameters.timeout)
                .setFollowRedirects(parameters.shouldFollowRedirects)
                .build()
    }

    /**
     * additionalHeaders are applied last with set, so they replace same-named defaults; for
     * example {"Accept" to "text/plain"} yields Accept: text/plain.
     */
    private fun defaultHeadersBuilder(baseHeaders: Headers, additionalHeaders: Map<String, String>?): Headers.Builder {
        return baseHeaders.newBuilder()
                .set("Accept", "application/json")
                .set("User-Agent", String.format("VCS-Android/%1\$s", APP_VERSION))
                .apply {
                    additionalHeaders?.forEach {
                        set(it.key, it.value)
                    }
                }
    }

    /**
     * set replaces values, so any Cookie already on the request is dropped in favour of the
     * language cookie alone.
     */
    private fun portalHeadersBuilder(baseHeaders: Headers): Headers.Builder {
        return baseHeaders.newBuilder()
                .set("Content-Type", "application/json")
                .set("Accept", "application/json")
                .set("X-VCS-Version", APP_VERSION)
                .set("X-VCS-Client", "Android")
                .set("User-Agent", String.format("VCS-Android/%1\$s", APP_VERSION))
                .set("Cookie", cookieStore.languageCookieAsString)
                .setAuthorizationHeaderIfAvailable()
    }

    private fun ssoHeadersBuilder(baseHeaders: Headers, baseUrl: String, csrfCookie: String?): Headers.Builder {
        return baseHeaders.newBuilder()
                .set("Referer", baseUrl)
                .set("Content-Type", "application/json")
                .set("Cookie", cookieStore.languageCookieAsString)
                .set("Accept-Language", MiscUtils.getLanguageCodeForCookie(Locale.getDefault()))
                .setAuthorizationHeaderIfAvailable()
                .apply {
                    // A missing CSRF value does not stop the request; it is sent without
                    // X-CSRFToken and only a warning is logged.
                    if (csrfCookie != null) set("X-CSRFToken", csrfCookie)
                    else NomadLogger.logWarning("ssoHeadersBuilder", "csrf cookie not present, X-CSRFToken not set")
                }
    }

    // Requests with default settings are sent without the token interceptor
    private fun addTokenInterceptor(builder: OkHttpClient.Builder, settings: APIClient.SETTINGS): OkHttpClient.Builder {
        return if (settings != APIClient.SETTINGS.DEFAULT)
            builder.addInterceptor(tokenInterceptor)
        else
            builder
    }

    /**
     * Values are milliseconds; 15000 sets connect, read and write timeouts to 15 seconds each, and
     * null keeps OkHttp's defaults.
     */
    private fun OkHttpClient.Builder.setTimeouts(timeout: Long?): OkHttpClient.Builder {
        if (timeout != null) {
            connectTimeout(timeout, TimeUnit.MILLISECONDS)
            readTimeout(timeout, TimeUnit.MILLISECONDS)
            writeTimeout(timeout, TimeUnit.MILLISECONDS)
        }
        return this
    }

    private fun OkHttpClient.Builder.setFollowRedirects(shouldFollowRedirects: Boolean?): OkHttpClient.Builder {
        // Null leaves the builder's own redirect behaviour untouched.
        if (shouldFollowRedirects != null) this.followRedirects(shouldFollowRedirects)
        return this
    }

    private fun getRequestWithUpdatedHeaders(headersBuilderProvider: (Headers) -> Headers.Builder, chain: Interceptor.Chain): Request {
        val request = chain.request()
        // Runs per request, starting from that request's current headers, so caller-set headers
        // survive unless the builder overwrites them.
        val headers = headersBuilderProvider.invoke(request.headers()).build()
        return updateRequestWithHeaders(headers, request)
    }

    private fun updateRequestWithHeaders(newHeaders: Headers, request: Request): Request {
        return request.newBuilder().headers(newHeaders).build()
    }

    private fun Headers.Builder.setAuthorizationHeaderIfAvailable(): Headers.Builder {
        // Read at request time, so a token set after the client was cached still applies; with no
        // token, any existing Authorization header is left as is.
        Session.accessToken?.let {
            this.set("Authorization", convertAccessTokenToAuthorizationHeader(it))
        }
        return this
    }

    companion object {
        private const val LOG_TAG = "RetrofitProvider"
        /**
         * Evaluated once when the companion object is initialized and reused for every header
         * built.
         */
        private val APP_VERSION = BririvexApp.getAppVersion()
    }
}
