/*
 * Holds the options used to configure a Retrofit client: a required base URL, API settings that
 * default to DEFAULT, and nullable timeout, CSRF cookie, redirect and extra-header options. The
 * nested Builder keeps the same fields with the same defaults. Each with-method returns the
 * builder so calls can be chained, and build() copies the current values into a new instance.
 */
package net.bririvex.nomad.data.api.retrofit

data class RetrofitParameters(
    val baseUrl: String,
    val settings: APIClient.SETTINGS = APIClient.SETTINGS.DEFAULT,
    val timeout: Long? = null,
    val csrfCookie: String? = null,
    val shouldFollowRedirects: Boolean? = null,
    val additionalHeaders: Map<String, String>? = null
) {
    class Builder(private val baseUrl: String) {
        private var settings: APIClient.SETTINGS = APIClient.SETTINGS.DEFAULT
        private var timeout: Long? = null
        private var csrfCookie: String? = null
        private var shouldFollowRedirects: Boolean? = null
        private var additionalHeaders: Map<String, String>? = null


        fun withApiSettings(settings: APIClient.SETTINGS): Builder {
            this.settings = settings
            return this
        }

        fun withTimeout(timeout: Long?): Builder {
            this.timeout = timeout
            return this
        }

        fun withCsrfCookie(csrfCookie: String?): Builder {
            this.csrfCookie = csrfCookie
            return this
        }

        fun withFollowRedirects(shouldFollowRedirects: Boolean?): Builder {
            this.shouldFollowRedirects = shouldFollowRedirects
            return this
        }

        fun withAdditionalHeaders(additionalHeaders: Map<String, String>?): Builder {
            this.additionalHeaders = additionalHeaders
            return this
        }

        /**
         * build() may be called more than once; each call captures the builder's values at that
         * moment, so later with-calls do not alter instances already built.
         */
        fun build(): RetrofitParameters {
            return RetrofitParameters(
                baseUrl,
                settings,
                timeout,
                csrfCookie,
                shouldFollowRedirects,
                additionalHeaders)
        }
    }
}
