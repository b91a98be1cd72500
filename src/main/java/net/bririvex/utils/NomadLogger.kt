/*
 * Wraps android.util.Log with a pair of overloads per level, all funnelling into log, which writes
 * only when the compile-time constant isInDebugMode is true. Each level passes both its
 * two-argument and three-argument Log function references, and log chooses between them by whether
 * a throwable was given.
 */
package net.bririvex.utils

import android.util.Log

/**
 * A simple facade over the standard logger. Logging only happens when isInDebugMode is set.
 */

object NomadLogger {

    private const val isInDebugMode = false

    /**
     * A call with only tag and msg resolves to this overload rather than the defaulted one below,
     * which it then calls with an explicit null.
     */
    fun logDebug(tag: String, msg: String) {
        logDebug(tag, msg, null)
    }

    fun logDebug(tag: String, msg: String, throwable: Throwable? = null) {
        log(tag, msg, throwable, Log::d, Log::d)
    }

    fun logWarning(tag: String, msg: String) {
        logWarning(tag, msg, null)
    }

    fun logWarning(tag: String, msg: String, throwable: Throwable? = null) {
        log(tag, msg, throwable, Log::w, Log::w)
    }

    fun logInfo(tag: String, msg: String) {
        logInfo(tag, msg, null)
    }

    fun logInfo(tag: String, msg: String, throwable: Throwable? = null) {
        log(tag, msg, throwable, Log::i, Log::i)
    }

    fun logVerbose(tag: String, msg: String) {
        logVerbose(tag, msg, null)
    }

    fun logVerbose(tag: String, msg: String, throwable: Throwable? = null) {
        log(tag, msg, throwable, Log::v, Log::v)
    }

    fun logError(tag: String, msg: String) {
        logError(tag, msg, null)
    }

    fun logError(tag: String, msg: String, throwable: Throwable? = null) {
        log(tag, msg, throwable, Log::e, Log::e)
    }

    private fun log(
        tag: String,
        msg: String,
        throwable: Throwable? = null,
        logFunc: (tag: String, msg: String) -> Int,
        logFuncWithThrowable: (tag: String, msg: String, throwable: Throwable) -> Int
    ) {
        if (isInDebugMode) {
            tag.let {
                // A null throwable uses the two-argument Log call; otherwise the throwable variant
                // also records it.
                if (throwable == null) {
                    logFunc(it, msg)
                } else {
                    logFuncWithThrowable(it, msg, throwable)
                }
            }
        }
    }
}
