/*
 * Looks up a typed view in the fragment's root view; view!! throws NullPointerException when no
 * view exists.
 */
package net.bririvex.utils.extensions

import android.view.View
import androidx.annotation.IdRes
import androidx.fragment.app.Fragment

fun <T : View> Fragment.findViewById(@IdRes id : Int) : T = view!!.findViewById(id)
