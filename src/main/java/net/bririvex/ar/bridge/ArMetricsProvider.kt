package net.bririvex.ar.bridge

/**
 * Holds the metrics tags for AR and the callback that tracks user actions.
 */
class ArMetricsProvider {
    /**
     * Defaults to a no-op callback; the tags stay empty strings until assigned.
     */
    var trackUserActionAr: (String) -> Unit = {}
    var openVgxTag: String = ""
    var openOtherTag: String = ""
    var screenshotTakenTag: String = ""
    var modelPlacedTag: String = ""
}
