/*
 * Tracks a pending delete through keepAliveDisposable: a delete counts as pending while that
 * disposable is assigned and not yet disposed, and stop disposes it.
 */
package net.bririvex.nomad.main

import io.reactivex.disposables.Disposable
import net.bririvex.utils.ActivityUtils

abstract class FilesDeleteController {

    lateinit var keepAliveDisposable: Disposable

    fun stop() {
        if (isDisposableNotDisposed()) {
            ActivityUtils.dispose(keepAliveDisposable)
        }
    }

    fun isPendingDelete(): Boolean = isDisposableNotDisposed()

    /**
     * Checks isInitialized first, so stop and isPendingDelete can run before any disposable is
     * assigned.
     */
    private fun isDisposableNotDisposed(): Boolean {
        return (::keepAliveDisposable.isInitialized &&
                !keepAliveDisposable.isDisposed)
    }
}
