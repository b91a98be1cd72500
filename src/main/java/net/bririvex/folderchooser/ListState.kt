package net.bririvex.folderchooser

import net.bririvex.folderchooser.model.DirectoryData

/**
 * State of the folder list: loading, a folder without subfolders, or the subfolders to show.
 */
sealed class ListState

object Loading : ListState()

object NoSubdirs : ListState()

data class SubdirsList(val subdirs: List<DirectoryData>) : ListState()
