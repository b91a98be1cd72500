package net.bririvex.nomad.main

import net.bririvex.nomad.filelist.FileListFragment

/**
 * Small object for payload transfer to [FileListFragment] for possible action performed after it attached to [AppCompatActivity]
 * @param afterAttachedAction is the action performed after [FileListFragment] attached to the [AppCompatActivity]
 */
data class ExecutionPayload(val afterAttachedAction: (FileListFragment) -> Unit)
