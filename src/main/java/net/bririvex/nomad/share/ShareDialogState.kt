package net.bririvex.nomad.share

/**
 * Closed set of share dialog states. Only FileListLoaded carries data, as JSON text.
 */
sealed class ShareDialogState {
    object WebViewReady : ShareDialogState()
    data class FileListLoaded(val filesJson: String) : ShareDialogState()
    object Offline : ShareDialogState()
    object Online : ShareDialogState()
}
