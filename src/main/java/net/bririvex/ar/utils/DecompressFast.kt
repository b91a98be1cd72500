/*
 * Extracts a zip file into a destination directory. The destination is created at construction.
 * Directory entries become folders, and file entries are copied in buffered chunks. Any target
 * whose canonical path falls outside the destination is silently skipped. Entry names are appended
 * directly to destination, so it needs a trailing separator: with "/a/b", the entry "x" maps to
 * "/a/bx" and is skipped.
 */
package net.bririvex.ar.utils

import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream

class DecompressFast(private val zipFilePath: String, private val destination: String) {

    private val bufferSize = 1024

    init {
        createDirIfNotExisting("")
    }

    @Throws(IOException::class)
    fun unzip() {
        ZipInputStream(FileInputStream(zipFilePath)).use { zipInputStream ->
            zipInputStream.forEachEntry { zipEntry ->
                if (zipEntry.isDirectory) {
                    createDirIfNotExisting(zipEntry.name)
                } else {
                    writeZipEntryToFileSystem(zipEntry, zipInputStream)
                }
            }
        }
    }

    private fun writeZipEntryToFileSystem(zipEntry: ZipEntry, zipInputStream: ZipInputStream) {
        // Missing parent folders are created before writing, so a file entry does not need a
        // matching directory entry to come first.
        val outputFile = File(destination + zipEntry.name)

        // skip entries that would end up outside the destination
        if (!isInsideDestination(outputFile)) {
            return
        }

        outputFile.parentFile?.mkdirs()

        BufferedOutputStream(FileOutputStream(outputFile)).use { outputStream ->
            val byteArray = ByteArray(bufferSize)
            var bytesRead = zipInputStream.read(byteArray)

            while (bytesRead != -1) {
                outputStream.write(byteArray, 0, bytesRead)
                bytesRead = zipInputStream.read(byteArray)
            }

            zipInputStream.closeEntry()
        }
    }

    private fun createDirIfNotExisting(suffix: String) {
        val file = File(destination + suffix)

        // skip directories that would end up outside the destination
        if (!isInsideDestination(file)) {
            return
        }

        if (!file.isDirectory) {
            file.mkdirs()
        }
    }

    /**
     * Compares canonical paths, so ".." segments are resolved first. For example, base /data/out
     * rejects /data/out2/x, because the prefix must be "/data/out/".
     */
    private fun isInsideDestination(file: File): Boolean {
        val basePath = File(destination).canonicalPath
        val targetPath = file.canonicalPath
        return targetPath == basePath ||
            targetPath.startsWith(basePath.trimEnd(File.separatorChar) + File.separator)
    }

    /**
     * Visits each entry in order and closes the last entry once nextEntry returns null.
     */
    @Throws(IOException::class)
    private fun ZipInputStream.forEachEntry(action: (ZipEntry) -> Unit) {
        var zipEntry: ZipEntry? = this.nextEntry
        while (zipEntry != null) {
            action(zipEntry)
            zipEntry = this.nextEntry
        }
        closeEntry()
    }
}
