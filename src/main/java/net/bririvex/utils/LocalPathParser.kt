/*
 * Derives, from an absolute local path and its FileType, the storage type, storage prefix, owner
 * and folder prefix used to address that file. Every property is a getter that recomputes from
 * localPath on each read, so nothing is cached and each read of storageType or storagePrefix
 * reruns validate and the whole storageComponents parse. storageComponents strips a base directory
 * and shared owner segment, splits off the first component, and rewrites it for related entries.
 */
package net.bririvex.utils

import java.io.File
import java.util.InputMismatchException

import net.bririvex.genericutils.getFirstPathComponent
import net.bririvex.nomad.session.Session

/**
 * Parses local file paths in order to extract data such as storageType, storagePrefix,
 * owner and folderPrefix for a given file/directory.
 */
class LocalPathParser(
    private val localPath: String,
    private val fileType: FileType
) {
    val storageType: String
        get() = storageComponents.first

    val storagePrefix: String
        get() = storageComponents.second

    /**
     * Shared paths carry their owner inside the path; any other path is taken to belong to the
     * current session user, so a user must be present for Session.requireUser.
     */
    val owner: String
        get() = if (Paths.isShared(localPath)) {
            Paths.parseOwnerFromSharedFilePath(localPath)
        } else {
            Session.requireUser().login
        }

    val folderPrefix: String
        get() {
            validate()
            val pathRemainderStartingFromUsername = getPathRemainderStartingFromUsername()
            // Directories get an empty folder prefix; files get the parent of the root-stripped
            // path plus a slash, e.g. "u1/docs/a.pdf" gives "u1/docs/".
            return if (fileType == FileType.DIRECTORY) {
                return ""
            } else {
                getParentDirectory(pathRemainderStartingFromUsername)
            }
        }

    val storageComponents: Pair<String, String>
        get() {
            validate()

            val isShared = Paths.isShared(localPath)
            val pathRemainderFromStorage = getPathRemainderFromStorage(isShared)
            val isRelatedEntry = getIsRelated(isShared)
            val firstPathComponent = getFirstPathComponent(pathRemainderFromStorage)
            val maybeAppendSlash = if (fileType == FileType.DIRECTORY) "/" else ""
            // If getFirstPathComponent returns "s3" for "s3/docs/a.pdf", this yields "docs/a.pdf";
            // for a directory "s3/docs" it yields "docs/". With no slash after the component, the
            // "" fallback leaves just "" or "/".
            val userLessStoragePrefix =
                pathRemainderFromStorage.substringAfter("$firstPathComponent/", "") + maybeAppendSlash

            val correctStorageType = getCorrectStorageType(isRelatedEntry, firstPathComponent)
            val correctStoragePrefix =
                getCorrectStoragePrefix(isRelatedEntry, firstPathComponent, userLessStoragePrefix);

            return correctStorageType to correctStoragePrefix
        }

    /**
     * Related means the path lies in the internal or queue user directory, inside its shared
     * subfolder when the path is shared; such entries are reported as "internal".
     */
    private fun getIsRelated(isShared: Boolean): Boolean {
        return if (isShared) {
            localPath.startsWith("${Paths.internalUserDirectory()}/shared/") ||
                    localPath.startsWith("${Paths.queueUserDirectory()}/shared/")
        } else {
            localPath.startsWith(Paths.internalUserDirectory()) ||
                    localPath.startsWith(Paths.queueUserDirectory())
        }
    }

    private fun getPathRemainderFromStorage(isShared: Boolean): String {

        val owner = if (isShared) {
            Paths.parseOwnerFromSharedFilePath(localPath)
        } else ""

        // Bases are tried in this order and the first prefix match wins; the base plus
        // "/shared/<owner>/" or "/" is cut off, and if that exact delimiter is absent
        // substringAfter returns the whole localPath.
        return if (
            localPath.startsWith("${Paths.userFilesDirectory()}/")
        ) {
            val suffix = if (isShared) "/shared/$owner/" else "/"
            localPath.substringAfter("${Paths.userFilesDirectory()}$suffix")
        } else if (localPath.startsWith(Paths.internalUserDirectory())) {
            val suffix = if (isShared) "/shared/$owner/" else "/"
            localPath.substringAfter("${Paths.internalUserDirectory()}$suffix")
        } else if (localPath.startsWith(Paths.queueUserDirectory())) {
            val suffix = if (isShared) "/shared/$owner/" else "/"
            localPath.substringAfter("${Paths.queueUserDirectory()}$suffix")
        } else {
            throw IllegalArgumentException("Unexpected local path for file: $localPath");
        }
    }

    /**
     * The root check ignores case; thumbnails must be internal or queue paths, related files
     * internal paths, and other types only need the root prefix, so bad input fails with
     * IllegalArgumentException or InputMismatchException before any parsing.
     */
    private fun validate() {
        // Validation
        require(localPath.startsWith(Paths.rootFilesDirectory(), ignoreCase = true)) {
            "Expected path starting with ${Paths.rootFilesDirectory()}, but instead got $localPath"
        }
        when (fileType) {
            FileType.THUMBNAIL ->
                if (Paths.isInternal(localPath) || Paths.isQueue(localPath)) {
                    // These paths are expected, so they aren't handled.
                } else {
                    throw InputMismatchException(
                        "Expected internal or queue path for ${FileType.THUMBNAIL} fileType " +
                                "but got $localPath"
                    )
                }

            FileType.RELATED ->
                if (Paths.isInternal(localPath)) {
                    // These paths are expected, so they aren't handled.
                } else {
                    throw InputMismatchException(
                        "Expected internal path for ${FileType.RELATED} fileType " +
                                "but got $localPath"
                    )
                }

            else -> {}
        }
    }

    private fun getParentDirectory(path: String): String {
        return File(path).parent + "/"
    }

    private fun getPathRemainderStartingFromUsername(): String {
        val pathRemainderStartingFromRootFolder =
            localPath.replaceFirst(Paths.rootFilesDirectory(), "")
        // Only thumbnails get the queue prefix mapped back to the internal one; it is matched as a
        // regex pattern, whereas the root prefix above is removed as literal text.
        return when (fileType) {
            FileType.THUMBNAIL -> {
                // Thumbnails feature internal & queue paths, but not all internal & queue paths are thumbnails.
                // We just need to remove the queue prefix from the path to get it back to its corresponding internal path
                pathRemainderStartingFromRootFolder.replaceFirst(
                    Regex(Paths.localQueuePrefix()),
                    Paths.localInternalPrefix()
                )
            }

            else -> pathRemainderStartingFromRootFolder
        }
    }

    /**
     * For related entries the original first component moves into the prefix, e.g. type "s3" with
     * prefix "docs/" becomes Paths.concatPath of those two, under type "internal".
     */
    private fun getCorrectStoragePrefix(
        isRelated: Boolean,
        storageType: String,
        storagePrefix: String
    ) =
        if (isRelated) {
            Paths.concatPath(listOf(storageType, storagePrefix))
        } else {
            storagePrefix
        }

    private fun getCorrectStorageType(isRelated: Boolean, storageType: String) =
        if (isRelated) "internal" else storageType
}
