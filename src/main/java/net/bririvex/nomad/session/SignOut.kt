/*
 * Ends the signed-in session. signOut shows a progress dialog that cannot be cancelled, asks the
 * API to revoke the refresh token, and on success or failure alike clears the session, cached
 * file, job and notification state, then opens the login screen. clearGuestSession only ends the
 * Session and clears the API client.
 */
package net.bririvex.nomad.session

import android.app.Activity
import android.app.ProgressDialog
import android.content.Context
import net.bririvex.nomad.R
import net.bririvex.nomad.data.FileManager
import net.bririvex.nomad.data.api.APIClientFactory
import net.bririvex.nomad.filelist.FileListState
import net.bririvex.nomad.jobs.CurrentJobsState
import net.bririvex.nomad.notifications.NotificationStream
import net.bririvex.utils.ActivityUtils

fun signOut(activity: Activity) {
    val progress = showProgress(activity)
    // Throws IllegalStateException if no refresh token is held, so this path needs a non-guest
    // session.
    val refreshToken = Session.requireRefreshToken()

    APIClientFactory.getAPIClient().revokeAuthorizationDataObs(refreshToken)
            .subscribe(
                    { _ ->
                        clearUserSession(activity, progress)
                    },
                    { error: Throwable ->
                        error.printStackTrace()
                        // A failed revoke still signs out locally, so a network error does not
                        // keep the user signed in.
                        clearUserSession(activity, progress)
                    })
}

fun clearGuestSession() {
    Session.end()
    APIClientFactory.getAPIClient().clear()
}

private fun showProgress(context: Context): ProgressDialog {
    val progress = ProgressDialog(context)
    progress.setMessage(context.getString(R.string.filelist_loging_out))
    progress.setCancelable(false) // disable dismiss by tapping outside of the dialog
    progress.show()

    return progress
}

private fun clearUserSession(activity: Activity, progress: ProgressDialog) {
    Session.end()
    FileListState.clear()
    CurrentJobsState.getInstance().clear()
    NotificationStream.getInstance().stop()
    APIClientFactory.getAPIClient().clear()
    FileManager.getInstance().clear()
    progress.dismiss()
    ActivityUtils.startLoginActivity(activity)
}
