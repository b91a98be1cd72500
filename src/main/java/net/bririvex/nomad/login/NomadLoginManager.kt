package net.bririvex.nomad.login

import hu.akarnokd.rxjava.interop.RxJavaInterop
import io.reactivex.Completable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.BiFunction
import io.reactivex.schedulers.Schedulers
import net.bririvex.nomad.data.api.APIClientFactory
import net.bririvex.nomad.data.api.retrofit.models.user.User
import net.bririvex.nomad.data.authorization.convertAccessTokenToAuthorizationHeader
import net.bririvex.nomad.data.parseUserListResponse
import net.bririvex.nomad.session.Session

/**
 * Refreshes the signed-in user's data and the portal's session cookies with the session's access
 * token, as a restored session or a return online needs: the cookies are kept in memory only.
 */
class NomadLoginManager {

    fun acquireUserAndSessionCookies(): Completable {
        val authHeader = convertAccessTokenToAuthorizationHeader(Session.requireAccessToken())
        val apiClient = APIClientFactory.getAPIClient()
        val userObs = RxJavaInterop
            .toV2Single(apiClient.user(authHeader).compose(parseUserListResponse("user")).toSingle())
            .map { it.userDatas.first() }
        return userObs
            .zipWith(apiClient.sessionCookies(authHeader), BiFunction { user: User, cookies: List<String> -> Pair(user, cookies) })
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSuccess { (user, cookies) ->
                Session.setNewUser(user.login, user.email, user.firstName, user.lastName, user.isVSS, user.groups, user.nvwuid)
                Session.replaceOldCookiesWithNew(cookies)
            }
            .ignoreElement()
    }
}
