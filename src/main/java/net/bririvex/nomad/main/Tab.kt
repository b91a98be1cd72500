/*
 * Models each tab as a sealed subtype; only Files and SharedWithMe carry data, and each type has
 * its own tag.
 */
package net.bririvex.nomad.main

sealed class Tab {
    data class Files(val storageMode: StorageMode, val executionPayload: ExecutionPayload? = null): Tab()
    object Shared: Tab()
    data class SharedWithMe(val linkPayload: String? = null): Tab()
    object Account: Tab()
    object Measure: Tab()
    object None: Tab()

    /**
     * The when is exhaustive over the sealed subtypes, so a new tab type won't compile until it
     * gets a tag; every Files tab shares one tag whatever its storage mode.
     */
    val tag: String
        get() = when (this) {
            is Files -> filesTag
            is Shared -> sharedTag
            is SharedWithMe -> sharedWithMeTag
            is Account -> accountTag
            is Measure -> measureTag
            is None -> noneTag
        }
}
