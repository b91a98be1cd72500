package net.bririvex.utils

import android.content.ContentResolver
import android.graphics.Bitmap
import android.net.Uri
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import net.bririvex.nomad.data.Repository
import net.bririvex.nomad.database.LocalFilesDataSource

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
        if (filesContainOnlyHidingFile) files.first().delete()
        folder.delete()
        deleteEmptyParentFolders(parentFile)
    }
}

/**
 * File helpers the Java and Kotlin callers reach as `FileUtils.x(...)`.
 */
object FileUtils {

    /**
     * Deletes a local storage folder and drops it from the repository's dictionary.
     */
    @JvmStatic
    fun deleteDirectory(directory: File, repository: Repository) {
        deleteRecursive(directory)
        repository.deleteDirectory(directory.absolutePath)
    }

    @JvmStatic
    fun deleteRecursive(fileOrDirectory: File) {
        fileOrDirectory.listFiles()?.forEach { deleteRecursive(it) }
        fileOrDirectory.delete()
    }

    @JvmStatic
    fun copyFile(source: File, destination: File) {
        destination.parentFile?.mkdirs()
        FileInputStream(source).use { input ->
            FileOutputStream(destination).use { output -> input.copyTo(output) }
        }
    }

    /**
     * Copies the file into the temporary 3D model folder. Returns the copy's path, or null when
     * the copy fails.
     */
    @JvmStatic
    fun copyToTempDir(path: String): String? {
        return try {
            val source = File(path)
            val destination = File(Paths.temp3dModelDirectory(), source.name)
            copyFile(source, destination)
            destination.absolutePath
        } catch (e: IOException) {
            null
        }
    }

    /**
     * Every file under the root files folder that the database marks unuploaded, whoever owns it.
     */
    @JvmStatic
    fun getAllUnuploadedFiles(localFilesDataSource: LocalFilesDataSource): List<File> =
        File(Paths.rootFilesDirectory()).walkTopDown()
            .filter { it.isFile && localFilesDataSource.isFileUnuploaded(it.path, it.name) }
            .toList()

    @JvmStatic
    fun getFilesInDirectory(path: String): List<File> = File(path).listFiles()?.toList() ?: emptyList()

    /**
     * True when the internal copy of this path is a folder with content.
     */
    @JvmStatic
    fun isInternalDirNonEmpty(file: File): Boolean {
        val internalPath = Paths.getExistingInternalPathByPath(file.absolutePath) ?: return false
        val internalDir = File(internalPath)
        return internalDir.isDirectory && !internalDir.listFiles().isNullOrEmpty()
    }

    /**
     * The .vwg files and the non-empty folders of the folder's internal copy, under their paths in
     * the user folder.
     */
    @JvmStatic
    fun listInternalVwgFilesAndDirectories(localFolderPath: String, localFilesDataSource: LocalFilesDataSource): List<File> {
        val internalPath = Paths.getExistingInternalPathByPath(localFolderPath) ?: return emptyList()
        return getFilesInDirectory(internalPath)
            .filter { (it.isDirectory && !it.listFiles().isNullOrEmpty()) || it.name.endsWith(".vwg", true) }
            .map { File(localFolderPath, it.name) }
    }

    /**
     * The files and folders on disk in the folder that the list doesn't hold yet.
     */
    @JvmStatic
    fun listMissingFilesAndDirectories(localFolderPath: String, files: List<File>): List<File> =
        getFilesInDirectory(localFolderPath).filter { !isFileInList(it, files) }

    @JvmStatic
    fun isFileInList(file: File, files: List<File>): Boolean =
        files.any { it.absolutePath.equals(file.absolutePath, true) }

    @JvmStatic
    fun saveBitmapToFile(bitmap: Bitmap, path: String): Boolean = BitmapUtils.saveBitmapToFile(bitmap, path)

    @JvmStatic
    fun saveContentResolverUriToFile(resolver: ContentResolver, uri: Uri, path: String): Boolean {
        return try {
            val input = resolver.openInputStream(uri) ?: return false
            File(path).parentFile?.mkdirs()
            input.use { stream -> FileOutputStream(path).use { stream.copyTo(it) } }
            true
        } catch (e: IOException) {
            false
        }
    }
}
