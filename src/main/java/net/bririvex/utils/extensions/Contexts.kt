/*
 * Runs the block with the referenced Context as receiver, and throws IllegalStateException once
 * the reference has been cleared.
 */
package net.bririvex.utils.extensions

import android.content.Context
import java.lang.ref.WeakReference

fun WeakReference<Context>.withContextDo (action: Context.() -> Unit) {
    get()?.action() ?: throw IllegalStateException("Expected active context")
}
