/*
 * Models tab fragment transitions as data: an initial open, an open that detaches the current tab,
 * a reopen with an attach callback, and a refresh.
 */
package net.bririvex.nomad.main

import androidx.fragment.app.Fragment

sealed class TabFragmentAction {
    data class OpenInitial(val tab: Tab) : TabFragmentAction()
    data class Open(val newTab: Tab, val tabToDetach: Tab) : TabFragmentAction()
    /**
     * onAttach defaults to a no-op, so callers may omit it.
     */
    data class Reopen(
        val tabToReattach: Tab,
        val tabToDetach: Tab,
        val onAttach: (Fragment) -> Unit = {}
    ) :
        TabFragmentAction()

    data class Refresh(val tab: Tab) : TabFragmentAction()
}
