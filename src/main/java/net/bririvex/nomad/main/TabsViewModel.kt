/*
 * Tracks which tab is in front and which tabs are kept in the background, and turns each open
 * request into a TabAction posted as an Event on tabActionsLiveData. The foreground tab starts as
 * None, and the first openInitial call replaces it with a default tab. Tabs are matched by class,
 * not by value, so a Files tab with another storage mode counts as the same tab and yields a
 * Refresh. Each action also updates filesStorageMode.
 */
package net.bririvex.nomad.main

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import net.bririvex.architecture.events.Event
import net.bririvex.nomad.session.Session

class TabsViewModel(application: Application) : AndroidViewModel(application) {

    private val _tabActionsLiveData = MutableLiveData<Event<TabAction>>()
    val tabActionsLiveData: LiveData<Event<TabAction>> = _tabActionsLiveData

    var filesStorageMode: StorageMode = StorageMode.HOME
        private set
    private var foregroundTab: Tab = Tab.None
    private val backgroundTabs: MutableList<Tab> = mutableListOf()
    private var foregroundFragmentTag = foregroundTab.tag

    fun getForegroundFragmentTag(): String {
        return foregroundTab.tag
    }

    fun openInitial(linkPayload: String?) {
        val action = composeInitialTabAction(linkPayload)
        filesStorageMode = resolveStorageModeFromAction(filesStorageMode, action)
        _tabActionsLiveData.value = Event(action)
    }

    fun open(tab: Tab) {
        val action = composeTabAction(tab)
        filesStorageMode = resolveStorageModeFromAction(filesStorageMode, action)
        _tabActionsLiveData.value = Event(action)
    }

    private fun isInitialized(): Boolean {
        return foregroundTab != Tab.None
    }

    private fun composeInitialTabAction(linkPayload: String?): TabAction {
        // Once a tab is in front, a repeated initial call with a link switches to a share-with-me
        // tab, and a call without a link refreshes the current tab.
        val action = if (isInitialized()) {
            if (linkPayload != null) {
                composeTabAction(Tab.SharedWithMe(linkPayload))
            } else {
                TabAction.Refresh(foregroundTab)
            }
        } else {
            foregroundTab = chooseDefaultTab(linkPayload)
            TabAction.OpenInitial(foregroundTab)
        }

        return action
    }

    private fun composeTabAction(tab: Tab): TabAction {
        val inBackground = backgroundTabs.any { it::class == tab::class }
        val action = when {
            // Example: with Files in front and Account in the background, opening Account yields
            // Reopen(Account, Files), takes Account out of the background list and puts Files into
            // it.
            foregroundTab::class == tab::class -> composeRefreshActionForForegroundTab(tab)
            inBackground -> composeReopenActionForBackgroundTab(tab)
            else -> composeOpenActionForNewTab(tab)
        }

        return action
    }

    private fun composeRefreshActionForForegroundTab(tab: Tab): TabAction {
        foregroundTab = tab
        return TabAction.Refresh(tab)
    }

    private fun composeReopenActionForBackgroundTab(tab: Tab): TabAction {
        // Removing every entry of this class keeps the reopened tab from also being listed as a
        // background tab.
        backgroundTabs.removeAll { it::class == tab::class }

        val tabToDetach = foregroundTab
        backgroundTabs.add(tabToDetach)
        foregroundTab = tab
        return TabAction.Reopen(tab, tabToDetach)
    }

    private fun composeOpenActionForNewTab(tab: Tab): TabAction {
        val tabToDetach = foregroundTab
        backgroundTabs.add(tabToDetach)
        foregroundTab = tab

        return TabAction.Open(tab, tabToDetach)
    }

    private fun chooseDefaultTab(linkPayload: String?): Tab {
        // Guests start on the share-with-me tab, with a null payload when no link was given.
        val tab = if (Session.type == Session.Type.GUEST || linkPayload != null) {
            Tab.SharedWithMe(linkPayload)
        } else {
            Tab.Files(StorageMode.HOME)
        }

        return tab
    }
}
