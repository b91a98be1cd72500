/*
 * Unzips an archive into a destination directory by reading it as a stream, one entry at a time.
 * The constructor creates the destination. unzip then walks the entries through forEachEntry:
 * directory entries become folders, and file entries are copied through a buffer. Every entry name
 * first passes resolveEntry, which rejects any path that falls outside the destination.
 */
package net.bririvex.util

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

    fun unzip() {
        val zipInputStream = ZipInputStream(FileInputStream(zipFilePath))
        try {
            forEachEntry(zipInputStream) { zipEntry ->
                if (zipEntry.isDirectory) {
                    // The result is ignored. The call only serves to throw before a directory
                    // outside the destination can be created.
                    resolveEntry(zipEntry.name)
                    createDirIfNotExisting(zipEntry.name)
                } else {
                    writeZipEntryToFileSystem(zipEntry, zipInputStream)
                }
            }
        } finally {
            zipInputStream.close()
        }
    }

    private fun writeZipEntryToFileSystem(zipEntry: ZipEntry, zipInputStream: ZipInputStream){
        val target = resolveEntry(zipEntry.name)
        // Creates missing parent folders, because an archive may list a file before its directory
        // entry, or omit that entry.
        target.parentFile?.mkdirs()
        val bufferedOutputStream = BufferedOutputStream(FileOutputStream(target))
        try {
            val bytesIn = ByteArray(bufferSize)
            // Reads only the current entry's data and returns -1 at that entry's end, not at the
            // end of the archive.
            var read = zipInputStream.read(bytesIn)
            while (read != -1) {
                bufferedOutputStream.write(bytesIn, 0, read)
                read = zipInputStream.read(bytesIn)
            }
            zipInputStream.closeEntry()
        } finally {
            bufferedOutputStream.close()
        }
    }

    private fun resolveEntry(name: String): File {
        val base = File(destination).canonicalFile
        // Entry names are appended to destination as plain strings, so "out/" plus "a/b.txt" gives
        // "out/a/b.txt".
        val target = File("$destination$name").canonicalFile
        // Canonical paths collapse "..", so "out/" plus "../x" becomes a sibling of out, fails
        // this check and throws.
        if (target != base && !target.path.startsWith(base.path + File.separator)) {
            throw IOException("Zip entry is outside of the target directory: $name")
        }
        return target
    }

    private fun createDirIfNotExisting(suffix: String) {
        val folder = File("$destination$suffix")
        if (!folder.isDirectory) {
            folder.mkdirs()
        }
    }

    private fun forEachEntry(zipInputStream: ZipInputStream, action: (ZipEntry) -> Unit) {
        var ze: ZipEntry? = zipInputStream.nextEntry
        while (ze != null) {
            action(ze)
            ze = zipInputStream.nextEntry
        }
        zipInputStream.closeEntry()
    }
}
