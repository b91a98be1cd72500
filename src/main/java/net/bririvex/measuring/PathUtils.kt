/*
 * Builds timestamped output file names and locations. A measurement path is cut down to its base
 * name, then given a timestamp and the requested extension. An output location puts a file's base
 * name, with a vwx extension, under a folder.
 */
package net.bririvex.measuring

import java.io.File

import net.bririvex.genericutils.getLastPathComponent
import net.bririvex.genericutils.removeExtensionFromFileName
import net.bririvex.genericutils.trimEndingPathSeparator

fun composeNewFileName(measurementPath: String, extension: String): String {
    val name = removeExtensionFromFileName(getLastPathComponent(measurementPath))
    return composeFileName(name, extension)
}

fun composeFileName(fileName: String, suffix: String): String {
    // The timestamp has one-second resolution, so two calls within the same second give the same
    // name.
    return "${fileName}_${getTimeStamp()}.$suffix"
}

fun getOutputLocation(outputFolderPath: String, file: File): String {
    val trimmedPath = trimEndingPathSeparator(outputFolderPath)
    // If the folder is empty after trimming, only the bare file name is returned, with no leading
    // slash.
    return if (trimmedPath.isEmpty()) {
        "${file.nameWithoutExtension}.vwx"
    } else {
        "$trimmedPath/${file.nameWithoutExtension}.vwx"
    }
}
