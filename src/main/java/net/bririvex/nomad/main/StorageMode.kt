/*
 * Lists the storage sections a tab can show; "s3" storage maps to HOME.
 */
package net.bririvex.nomad.main

enum class StorageMode {
    HOME,
    DROPBOX,
    GOOGLE_DRIVE,
    SHARED_WITH_ME,
    SHARED
}
