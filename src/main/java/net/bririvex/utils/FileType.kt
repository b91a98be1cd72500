/*
 * Declares four file kinds: default, related, directory and thumbnail.
 */
package net.bririvex.utils

enum class FileType {
    DEFAULT,
    RELATED,
    DIRECTORY,
    THUMBNAIL
}
