/*
 * Maps SharedLinkType values to the lowercase strings stored in the database, and maps those
 * strings back. The two functions are inverses over the four constants, so a round trip returns
 * the same value. Any other string, including one that differs only in case, makes the reverse
 * mapping throw IllegalStateException through error().
 */
@file:JvmName("SharedLinkTypeKt")

package net.bririvex.nomad.sharedlinks

fun SharedLinkType.asDbRepresentation(): String {
  return when (this) {
    SharedLinkType.FILE -> SHARED_LINK_FILE_TYPE
    SharedLinkType.FOLDER -> SHARED_LINK_FOLDER_TYPE
    SharedLinkType.PRESENTATION -> SHARED_LINK_PRESENTATION_TYPE
    SharedLinkType.UNKNOWN -> SHARED_LINK_UNKNOWN_TYPE

  }
}

const val SHARED_LINK_FILE_TYPE = "file"
const val SHARED_LINK_FOLDER_TYPE = "folder"
const val SHARED_LINK_PRESENTATION_TYPE = "presentation"
const val SHARED_LINK_UNKNOWN_TYPE = "unknown"

fun getLinkTypeFromDbRepresentation(sharedLinkTypeString: String): SharedLinkType {
  return when (sharedLinkTypeString) {
    SHARED_LINK_FILE_TYPE -> SharedLinkType.FILE
    SHARED_LINK_FOLDER_TYPE -> SharedLinkType.FOLDER
    SHARED_LINK_PRESENTATION_TYPE -> SharedLinkType.PRESENTATION
    SHARED_LINK_UNKNOWN_TYPE -> SharedLinkType.UNKNOWN
    else -> error("Unexpected shared link type")
  }
}
