package net.bririvex

import net.bririvex.genericutils.extractOwnerFromResourceUri
import net.bririvex.genericutils.extractPathFromResourceUri
import net.bririvex.genericutils.extractStorageTypeFromResourceUri
import net.bririvex.genericutils.getFirstPathComponent
import net.bririvex.genericutils.patchCharactersInUrl
import net.bririvex.genericutils.removeLastPathComponent
import net.bririvex.genericutils.removeLastPathComponentOrEmpty
import net.bririvex.genericutils.trimEndingPathSeparator
import net.bririvex.nomad.session.Session
import net.bririvex.utils.FileType
import net.bririvex.utils.LocalPathParser
import net.bririvex.utils.Paths

object ResourceUriComposer {


    /**
     * Composes a resource uri given the file path. It can be used both with files and folders.
     */
    fun composeResourceUri(localFilePath: String, isDirectory: Boolean = false, isRelated: Boolean = false): String {
        // DIRECTORY wins over RELATED when both flags are set, because the when takes the first
        // true branch.
        val storageComponents =  LocalPathParser(
            localFilePath, when {
            isDirectory -> FileType.DIRECTORY
            isRelated -> FileType.RELATED
            else -> FileType.DEFAULT
        }
        ).storageComponents
        val storageType = storageComponents.first
        val fileIdentifierInStorage = storageComponents.second
        // Shared paths carry their owner in the path; every other path belongs to the session
        // user's login.
        val owner = if (Paths.isShared(localFilePath)) {
            Paths.parseOwnerFromSharedFilePath(localFilePath)
        } else {
            Session.requireUser().login
        }
        val type = if (isDirectory) "folder" else "file"
        // File URIs end with "/" after the path and folder URIs do not, e.g. "p:docs/a.txt/"
        // versus "p:docs".
        val endSlash = if (isDirectory) "" else "/"
        return "/restapi/public/v2/${storageType}/${type}/o:${owner}/p:${patchCharactersInUrl(fileIdentifierInStorage)}$endSlash"
    }

    /**
     * Composes a resource uri given a storage prefix and a type of storage.
     */
    fun composeResourceUri(storagePrefix: String, storageType: String, isDirectory: Boolean = false, owner: String = Session.requireUser().login): String {
        val type = if (isDirectory) "folder" else "file"
        val endSlash = if (isDirectory) "" else "/"
        val storageTypeValue = "${storageType}"
        val prefix = patchCharactersInUrl(storagePrefix)
        // A blank patched prefix drops the "p:" segment, so "" with "s3" gives
        // "/restapi/public/v2/s3/folder/o:owner/".
        return "/restapi/public/v2/${storageTypeValue}/${type}/o:${owner}/${if (prefix.isNotBlank()) "p:${prefix}$endSlash" else ""}"
    }

    /**
     * Composes a resource Uri for a new Folder, given the current folder and the name of the new one.
     */
    fun composeResourceUriForNewFolder(folderName: String, currentFolder: String, owner: String): String {
        val escapedPrefix = patchCharactersInUrl(folderName)
        val isStorageRoot = Paths.isRootStoragePrefix(currentFolder)
        val storageType = Paths.getStorageTypeFromUserPrefix(currentFolder)
        val type = "folder"
        // At the storage root no parent path is kept, so the new folder sits directly under the
        // storage type.
        val prefix = if (isStorageRoot) "" else currentFolder.substringAfter("$storageType")
        val p = Paths.concatPath(listOf(prefix, escapedPrefix))
        return "/restapi/public/v2/${storageType}/${type}/o:${owner}/p:${p}/"
    }

    fun composeResourceUriForNewFolderInSharedWithMe(folderName: String, currentFolderResourceUri: String): String {
        val escapedPrefix = patchCharactersInUrl(folderName)
        val type = "folder"
        val storageType = extractStorageTypeFromResourceUri(currentFolderResourceUri)
        val owner = extractOwnerFromResourceUri(currentFolderResourceUri)
        // Trimming the trailing separator keeps the join from producing a double slash before the
        // new name.
        val p = "${trimEndingPathSeparator(extractPathFromResourceUri(currentFolderResourceUri))}/$escapedPrefix"
        return "/restapi/public/v2/${storageType}/${type}/o:${owner}/p:${p}/"
    }

    /**
     * Drops everything from the first "v:" on; a string without "v:" is returned unchanged.
     */
    fun String.removeVersion(): String {
        return this.substringBefore("v:")
    }

    /**
     * Composes a resourceUri from a user prefix. We need to know if we need to compose the resource uri
     * for directory or a file.
     */
    fun composeResourceUriFromUserPrefix(userPrefix: String, isDirectory: Boolean): String {
        val storageType = Paths.getStorageTypeFromUserPrefix(userPrefix)
        val apiPath = "/restapi/public/v2"
        val type = if (isDirectory) "folder" else "file"
        // The owner is taken from the first component of the user prefix.
        val owner = getFirstPathComponent(userPrefix)
        // If "$storageType/" is absent, substringAfter returns the whole prefix.
        val pathWithNoStorage = userPrefix.substringAfter("$storageType/")
        val endSlash = if (isDirectory) "" else "/"
        val resPath = "p:${patchCharactersInUrl(pathWithNoStorage)}"
        return "$apiPath/${storageType}/$type/o:$owner/$resPath$endSlash"
    }

    /**
     * Returns a list with all the parents of a resourceUri, starting from the resourceUri and keeping on adding
     * the parent folders.
     */
    fun getAllParentResourceUris(resourceUri: String, foldersToSkip: Int, mountPath: String? = null): List<String> {
        // Result order is mount-path parents first, then this URI and its ancestors nearest first,
        // then the root if owned.
        var currentUri = resourceUri
        val resourceUris = mutableListOf<String>()

        // Add parent resource uris of the mount path
        if (mountPath != null) {
            // The mount path's parents are built recursively as s3 folders with nothing skipped.
            resourceUris.addAll(
                getAllParentResourceUris(
                    composeResourceUri(
                        removeLastPathComponentOrEmpty(mountPath),
                        storageType = "s3",
                        isDirectory = true
                    ),
                    0
                )
            )
        }

        // With foldersToSkip 0 the walk runs until no "p:" is left; otherwise a three-component
        // path with foldersToSkip 1 adds two URIs.
        while (currentUri.contains("p:") && (foldersToSkip == 0 || Paths.getPathComponentsCount(extractPathFromResourceUri(currentUri)) > foldersToSkip)) {
            resourceUris.add(currentUri)
            currentUri = removeLastPathComponent(currentUri)
        }
        // Also add the root folder of this resource, if it's owned by the session user
        if (extractOwnerFromResourceUri(resourceUri) == Session.requireUser().login) {
            resourceUris.add(currentUri)
        }
        return resourceUris
    }

    /**
     * Returns a resource uri for a file from the resource Uri of the parent folder and file name.
     */
    fun composeFileResourceUriFromParentFolder(parentFolderResUri: String, fileName: String): String {
        val storageType = extractStorageTypeFromResourceUri(parentFolderResUri)
        val pathWithNoStorage = extractPathFromResourceUri(parentFolderResUri)
        val owner = extractOwnerFromResourceUri(parentFolderResUri)
        // The whole joined path is patched here, parent part included.
        val resourceUri = "/restapi/public/v2/${storageType}/file/o:$owner/p:${patchCharactersInUrl(Paths.concatPath(listOf(pathWithNoStorage, fileName)))}/"
        return resourceUri
    }

}
