/*
 * Derives the storage mode after a tab action from the tab that the action brings forward. A Files
 * tab carries its own mode, and both share tabs map to fixed modes. Account, Measure and None keep
 * the current mode.
 */
package net.bririvex.nomad.main

fun resolveStorageModeFromAction(currentMode: StorageMode, tabAction: TabAction): StorageMode {
    val tab = when (tabAction) {
        is TabAction.OpenInitial -> tabAction.tab
        is TabAction.Open -> tabAction.newTab
        is TabAction.Reopen -> tabAction.tabToReopen
        is TabAction.Refresh -> tabAction.tab
    }

    return resolveStorageModeForTab(currentMode, tab)
}

private fun resolveStorageModeForTab(currentMode: StorageMode, tab: Tab): StorageMode {
    return when (tab) {
        is Tab.Files -> tab.storageMode
        Tab.Shared -> StorageMode.SHARED
        is Tab.SharedWithMe -> StorageMode.SHARED_WITH_ME
        Tab.Account -> currentMode
        Tab.Measure -> currentMode
        Tab.None -> currentMode
    }
}
