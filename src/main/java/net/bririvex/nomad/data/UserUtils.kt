/*
 * Converts API user models into session users, and turns user-list responses into either the list
 * itself or a not-logged-in error.
 */
package net.bririvex.nomad.data

import net.bririvex.nomad.data.api.Errors
import net.bririvex.nomad.data.api.retrofit.models.user.UserList
import net.bririvex.nomad.session.User
import retrofit2.Response
import rx.Observable

fun convertUserModelToUser(userModel: net.bririvex.nomad.data.api.retrofit.models.user.User): User {
    return User(
        userModel.login,
        userModel.email,
        userModel.firstName,
        userModel.lastName,
        userModel.isVSS,
        userModel.groups,
        userModel.nvwuid
    )
}

fun parseUserListResponse(tag: String): Observable.Transformer<Response<UserList>, UserList> =
    Observable.Transformer { responseObservable ->
        responseObservable.flatMap { response ->
            val users = response.body()!!

            // An empty user list counts as not logged in, so the stream fails with
            // NotLoggedInException carrying the caller's tag and emits no list.
            if (users.userDatas.size == 0) {
                Observable.error(Errors.NotLoggedInException(tag))
            } else {
                Observable.just<UserList>(users)
            }
        }
    }
