/*
 * String helpers that treat "/" as the separator; most of them first strip one leading or trailing
 * slash, then cut at the first or last remaining slash.
 */
package net.bririvex.genericutils

import java.io.File

fun getFirstPathComponent(completePath: String): String {
    var result = trimStartingPathSeparator(completePath)
    if (result.contains("/")) {
        result = result.substring(0, result.indexOf("/"))
    }
    return result
}

/**
 * "a/b/c/" gives "a/b/"; a path with no slash comes back whole, so "c" gives "c".
 */
fun removeLastPathComponent(completePath: String): String {
    var result = trimEndingPathSeparator(completePath)
    if (result.contains("/")) {
        result = result.substring(0, result.lastIndexOf("/") + 1)
    }
    return result
}

/**
 * Unlike removeLastPathComponent, a path with no slash gives "", so "c" gives "".
 */
fun removeLastPathComponentOrEmpty(completePath: String): String {
    val trimmedPath = trimEndingPathSeparator(completePath)
    return when (trimmedPath.contains("/")) {
        true -> trimmedPath.substring(0, trimmedPath.lastIndexOf("/") + 1)
        else -> ""
    }
}

/**
 * "a/b/" gives "b"; with no slash the whole trimmed path is returned.
 */
fun getLastPathComponent(completePath: String): String {
    var result = trimEndingPathSeparator(completePath)
    if (result.contains("/")) {
        result = result.substring(result.lastIndexOf("/") + 1, result.length)
    }
    return result
}

fun trimStartingPathSeparator(path: String): String {
    return path.removePrefix("/")
}

fun trimEndingPathSeparator(completePath: String): String {
    var path = completePath
    // Only one trailing slash is removed, so "a//" gives "a/".
    if (path.endsWith("/")) {
        path = path.substring(0, path.lastIndexOf("/"))
    }
    return path
}

fun createDirectoryIfNeeded(parentFile: File) {
    if (!parentFile.exists()) {
        parentFile.mkdirs()
    }
}

/**
 * Cuts at the last dot: "archive.tar.gz" gives "archive.tar", and ".hidden" gives "".
 */
fun removeExtensionFromFileName(fileName: String): String {
    return if (fileName.contains(".")) {
        fileName.substring(0, fileName.lastIndexOf("."))
    } else {
        fileName
    }
}
