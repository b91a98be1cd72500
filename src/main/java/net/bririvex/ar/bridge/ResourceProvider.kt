package net.bririvex.ar.bridge

import java.io.File

/**
 * Holds shared flags, the home directory, an upload action and the metrics provider.
 */
object ResourceProvider {
    /**
     * Defaults to a no-op. This object is a process-wide singleton, so every assignment here is
     * seen by all its users.
     */
    var uploadAction: (image: File, directory: String) -> Unit = { _, _ -> }
    var arMetricsProvider: ArMetricsProvider = ArMetricsProvider()
    var isSharedModel = false
    var isRecordingEnabled: Boolean = true
    var homeDirectory: String = ""
}
