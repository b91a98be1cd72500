package net.bririvex.nomad.deeplinks.mvi

/**
 * Error messages passed with intent [DeeplinkIntent.ProceedOnError].
 */
sealed class DeeplinkErrorMessage {

    // Network issues.
    object NetworkConnectionError : DeeplinkErrorMessage()
    /**
     * Cases carry no payload, so all uses of a case compare equal.
     */
    object ServerUnavailable : DeeplinkErrorMessage()

    // Unsupported deeplinks.
    object DeeplinkNotSupported : DeeplinkErrorMessage()
}
