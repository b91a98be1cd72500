package net.bririvex.utils

import java.io.File

fun deleteFileAndParentEmptyFolders(path: String?) {
    if (!path.isNullOrEmpty()) {
        val file = File(path)
        val parentFile = file.parentFile
        file.delete()
        deleteEmptyParentFolders(parentFile)
    }
}

/**
 * Climbs upward while a folder is empty or holds a single hidden file. It stops where listFiles
 * returns null.
 */
private fun deleteEmptyParentFolders(folder: File?) {
    val files = folder?.listFiles()
    val filesContainOnlyHidingFile = files?.size == 1 && files.first().isHidden

    if (folder != null && files != null && (files.isEmpty() || filesContainOnlyHidingFile)) {
        val parentFile = folder.parentFile
        folder.delete()
        deleteEmptyParentFolders(parentFile)
    }
}
