/*
 * Describes the SSO step: either login started, or a custom tab is ready with the Uri to load and
 * its code verifier.
 */
package net.bririvex.nomad.login.mvi

import android.net.Uri

sealed class SSOProcessState {
    object StartedLogin : SSOProcessState()
    data class CustomTabReady(
        val uriToLoad: Uri,
        val codeVerifier: String
    ) : SSOProcessState()
}
