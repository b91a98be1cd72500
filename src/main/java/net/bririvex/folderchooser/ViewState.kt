package net.bririvex.folderchooser

import net.bririvex.folderchooser.model.RootData

/**
 * What the folder chooser shows: the path relative to the current root, the root, the list and
 * every root the user can switch to.
 */
data class ViewState(
    val relativePath: String,
    val currentRoot: RootData,
    val listState: ListState,
    val availableRoots: List<RootData>
) {
    /** The screen reads the relative path under this name. */
    val currentDirPath: String
        get() = relativePath
}
