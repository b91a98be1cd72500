/*
 * Describes tab transitions: the first open, opening or reopening a tab while another goes to the
 * background, and refreshing a tab.
 */
package net.bririvex.nomad.main

sealed class TabAction {
    data class OpenInitial(val tab: Tab): TabAction()
    data class Open(val newTab: Tab, val tabToPutInBackground: Tab): TabAction()
    data class Reopen(val tabToReopen: Tab, val tabToPutInBackground: Tab): TabAction()
    data class Refresh(val tab: Tab): TabAction()
}
