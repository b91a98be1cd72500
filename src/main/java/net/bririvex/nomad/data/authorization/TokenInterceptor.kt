/*
 * An OkHttp interceptor that retries a request once with a fresh access token. It acts when a
 * request carrying a "Token " Authorization header comes back with the UNAUTHORIZED or FORBIDDEN
 * code. It closes the rejected response, fetches a new token with a blocking refresh call, saves
 * it in Session, and resends the original request with the new header. A lock on the interceptor
 * instance serializes the refresh and the retry, so concurrent failures cause one refresh.
 */
package net.bririvex.nomad.data.authorization

import net.bririvex.nomad.data.api.APIClientFactory
import net.bririvex.nomad.session.Session
import net.bririvex.utils.NomadConstants
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response

class TokenInterceptor : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val response = chain.proceed(request)

        if (!shouldRefreshAccessToken(request, response)) {
            return response
        }

        response.close()
        return refreshTokenAndRetry(chain, response)
    }

    private fun refreshTokenAndRetry(chain: Interceptor.Chain, response: Response): Response {
        // Read before taking the lock, so the comparison inside can tell whether another thread
        // stored a new token in the meantime.
        val accessTokenUsedInFailedRequest = Session.requireAccessToken()
        val refreshToken = Session.requireRefreshToken()

        // Only one thread refreshes the token; the others reuse the one it stored.
        synchronized(this) {
            val upToDateAccessToken = Session.requireAccessToken()

            val newAccessToken = if (accessTokenIsRefreshedInAnotherThread(accessTokenUsedInFailedRequest, upToDateAccessToken)) {
                upToDateAccessToken
            } else {
                requestNewAccessToken(refreshToken)
                        .also { Session.storeNewAccessToken(it) }
            }

            // The retry goes to the rest of the chain, not back through this interceptor, so a
            // second rejection is returned as it is.
            return chain.proceed(newRequestWithAccessToken(response, newAccessToken))
        }
    }

    private fun shouldRefreshAccessToken(request: Request, response: Response)
            = hasAccessToken(request) && isExpiredToken(response.code())

    private fun accessTokenIsRefreshedInAnotherThread(accessTokenUsedInFailedRequest: String, upToDateAccessToken: String): Boolean {
        return accessTokenUsedInFailedRequest != upToDateAccessToken
    }

    private fun newRequestWithAccessToken(response: Response, updatedAccessToken: String): Request {
        return response.request().newBuilder()
                .header("Authorization", convertAccessTokenToAuthorizationHeader(updatedAccessToken))
                .build()
    }

    private fun hasAccessToken(request: Request): Boolean {
        val accessToken = request.header("Authorization")
        return accessToken != null && isAccessToken(accessToken)
    }

    /**
     * Blocks the calling thread until the first emission. The !! throws if the response has no
     * body or no access token.
     */
    private fun requestNewAccessToken(refreshToken: String): String =
            APIClientFactory.getAPIClient().refreshAuthorizationDataObs(refreshToken)
                    .map { it.body() }
                    .map { it?.accessToken }
                    .toBlocking()
                    .first()!!

    private fun isExpiredToken(code: Int): Boolean {
        return code == NomadConstants.UNAUTHORIZED || code == NomadConstants.FORBIDDEN
    }
}
