/*
 * Errors for shared-with-me lookups, each carrying the resource URI of a shared-link file, a
 * shared-link folder or a missing object.
 */
package net.bririvex.nomad.sharedwithme

sealed class SharedWithMeException : Exception() {
    data class SharedLinkFileException(val resourceUri: String) : SharedWithMeException()
    data class SharedLinkFolderException(val resourceUri: String) : SharedWithMeException()
    data class SharedObjectNotFoundException(val resourceUri: String) : SharedWithMeException()
}
