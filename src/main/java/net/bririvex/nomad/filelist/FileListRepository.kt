/*
 * Keeps three maps of FileInfo lists keyed by folder prefix: local, server and merged. Every
 * lookup reads only the merged map; the local and server maps are only written or cleared here. It
 * also lists mount points under a folder as File objects. It removes obsolete local directories
 * from disk, from the local data source and from the merged map. Lookups lower-case the prefix but
 * writes store it unchanged, so only lists stored under lower-case keys are found by prefix.
 */
package net.bririvex.nomad.filelist

import java.io.File

import net.bririvex.genericutils.getFirstPathComponent
import net.bririvex.genericutils.trimStartingPathSeparator
import net.bririvex.nomad.data.FileInfo
import net.bririvex.nomad.data.api.retrofit.models.MountPoint
import net.bririvex.nomad.database.LocalFilesDataSource
import net.bririvex.utils.FileUtils.isFileInList
import net.bririvex.utils.Paths
import net.bririvex.utils.Paths.concatPath
import net.bririvex.utils.Paths.getPathComponentsCount
import net.bririvex.utils.Paths.getVirtualInternalPathByPath
import net.bririvex.utils.Paths.isShared
import net.bririvex.utils.Paths.userS3Directory

class FileListRepository(val localFilesDataSource: LocalFilesDataSource) {

  val localFileDictionary: MutableMap<String, List<FileInfo>> = LinkedHashMap()
  val serverFileDictionary: MutableMap<String, List<FileInfo>> = LinkedHashMap()
  private val mergedFileDictionary: MutableMap<String, List<FileInfo>> = LinkedHashMap()

  /**
   * Returns the live backing map rather than a copy, so later writes are visible through it.
   */
  fun getMergedFileDictionary(): Map<String, List<FileInfo>> = mergedFileDictionary

  /**
   * Replaces the contents in place, so a map obtained earlier from getMergedFileDictionary stays
   * current.
   */
  fun setMergedFileDictionary(newDictionary: Map<String, List<FileInfo>>) {
    mergedFileDictionary.clear()
    mergedFileDictionary.putAll(newDictionary)
  }

  /**
   * Lists files that are mounted in the folder located at [folderPath].
   */
  fun listMountedFiles(folderPath: String, collectedFiles: List<File>): List<File> {
    // Mount points cannot be located in the shared folder.
    if (isShared(folderPath)) {
      return listOf()
    }

    val s3Directory = userS3Directory()
    // Assumes folderPath starts with the S3 directory, for example s3 "/data/u1" and folderPath
    // "/data/u1/docs" give "/docs". A shorter folderPath makes substring throw.
    val directoryUnderS3 = folderPath.substring(s3Directory.length)
    val localFileList = localFilesDataSource.getLocalPathToSharedWithForLocalMountedFilesInFolder(directoryUnderS3)

    return localFileList
      .map { (storedPath, data) ->
        val originalPath = data.originalPath!!
        val mountPath = data.mountPath!!

        // substringAfter keeps what follows the first occurrence of the trimmed directory, or the
        // whole mountPath when that directory does not occur in it.
        val directoryComponents = mountPath.substringAfter(trimStartingPathSeparator(directoryUnderS3))
        val trimmedMountPath = trimStartingPathSeparator(directoryComponents)
        if (getPathComponentsCount(trimmedMountPath) > 1) {
          // the actual root path of this mount point corresponds to the first folder of the relative mount path.
          // this would result in creating a fake folder inside the context of the current folder
          val relativeRootPath = getFirstPathComponent(trimmedMountPath)
          val fullPath = concatPath(listOf(folderPath, relativeRootPath))
          File(fullPath)
        } else {
          // Cuts storedPath just after the first occurrence of originalPath, for example
          // "/x/orig/file.txt" with "orig" gives index 3 + 4 = 7, which is "/x/orig".
          val endIndex = storedPath.indexOf(originalPath) + originalPath.length
          File(storedPath.substring(0, endIndex))
        }
      }
      .filter { it.exists() && !isFileInList(it, collectedFiles) }
      .distinct()
  }

  /**
   * Retrieves the mount point of a file if it is a mount point.
   */
  fun getMountPointOrNull(fileInfo: FileInfo): MountPoint? {
    // Null when the file has no owner info or its owner info has no mount point.
    return fileInfo.ownerInfo?.mountPoint
  }

  /**
   * Partition that splits directories and other file types.
   */
  fun partitionDirectoriesToFilesFromList(fileList: List<FileInfo>): Pair<List<FileInfo>, List<FileInfo>> {
    // First holds the directories and second everything else, each in the original order.
    return fileList.partition { it.isDirectory }
  }

  /**
   * Compares local stored directories with the ones retrieved by server.
   */
  fun mergeLocalAndServerDirectories(serverFileList: List<FileInfo>, localDirectories: MutableList<FileInfo>) {
    // Matches by name only, so a local directory is kept if any server entry has the same name.
    // The passed list itself is not modified.
    val obsoleteLocalDirectories = localDirectories.filter { localDir ->
      serverFileList.none { it.name == localDir.name }
    }
    // A directory without localFilePath throws here.
    obsoleteLocalDirectories.forEach { deleteLocalDirectory(it.localFilePath!!) }
  }

  /**
   * Removes the directory from storage, then from the database, then drops the merged entry for
   * the user prefix derived from the path.
   */
  fun deleteLocalDirectory(directoryPath: String) {
    deleteLocalDirectoryFromStorage(directoryPath)
    deleteLocalDirectoryFromDatabase(directoryPath)
    val userPath = Paths.extractUserPrefixFromLocalPath(directoryPath)
    mergedFileDictionary.remove(userPath)
  }

  private fun deleteLocalDirectoryFromStorage(directoryPath: String) {
    File(directoryPath).deleteRecursively()
    val virtualInternalPath = getVirtualInternalPathByPath(directoryPath)
    // The virtual internal copy is deleted only when a path maps to one and it exists.
    if (virtualInternalPath != null && File(virtualInternalPath).exists()) {
      File(virtualInternalPath).deleteRecursively()
    }
  }

  private fun deleteLocalDirectoryFromDatabase(directoryPath: String) {
    localFilesDataSource.deleteAllFilesFromDirectory(directoryPath)
    localFilesDataSource.deleteAllMetadataFromDirectory(directoryPath)
  }

  fun serverContains(
    serverFileList: List<FileInfo>, localFileInfo: FileInfo
  ): Boolean {
    // Compares localFilePath only, so two entries that both lack a path count as a match.
    return serverFileList.any { it.localFilePath == localFileInfo.localFilePath }
  }

  fun clear() {
    localFileDictionary.clear()
    serverFileDictionary.clear()
    mergedFileDictionary.clear()
  }

  fun getFileInfo(resourceUri: String): FileInfo? {
    // getAllFiles excludes directories by default, so a directory's resourceUri is never found.
    return getAllFiles(null).find { it.resourceUri == resourceUri }
  }

  /**
   * Returns all files regardless of their provider
   */
  fun getAllFiles(prefix: String?, includeDirectories: Boolean = false): List<FileInfo> {
    val loweredPrefix = prefix?.lowercase()
    val allFilesMap = if (prefix == null) {
      // A null prefix flattens all lists in insertion order.
      mergedFileDictionary.values.flatten()
    } else {
      mergedFileDictionary[loweredPrefix]
    }
    // An unknown prefix yields an empty list.
    return allFilesMap?.filter { includeDirectories || !it.isDirectory } ?: listOf()
  }

  /**
   * Finds a file by its local path.
   */
  fun getFileInfoByLocalPath(localPath: String, includeDirectory: Boolean): FileInfo? {
    return getAllFiles(null, includeDirectories = includeDirectory).find { it.localFilePath == localPath }
  }

  fun fileNameExists(prefix: String, fileName: String, fullName: Boolean): Boolean {
    val loweredPrefix = prefix.lowercase()
    val files = mergedFileDictionary[loweredPrefix] ?: return false
    // fullName chooses between name and shortName; the comparison ignores case.
    return files.map { if (fullName) it.name else it.shortName }.any { fileName.equals(it, ignoreCase = true) }
  }

  fun folderNameExists(prefix: String, fileName: String): Boolean {
    val loweredPrefix = prefix.lowercase()
    val files = mergedFileDictionary[loweredPrefix] ?: return false
    return files.any {
      // Entries whose name equals one of the root names are skipped, so such a name is never
      // reported as taken.
      it.isDirectory && !it.name.isRootDirectory() && fileName.equals(
        it.name,
        ignoreCase = true
      )
    }
  }

  /**
   * Case-sensitive exact match.
   */
  private fun String.isRootDirectory() =
    this == "Dropbox" ||
      this == "Google Drive" ||
      this == "Shared with me"

  /**
   * Each add replaces any list already stored under the same prefix.
   */
  fun addToLocalFileDictionary(prefix: String, files: List<FileInfo>) {
    localFileDictionary[prefix] = files
  }

  fun addToServerFileDictionary(prefix: String, files: List<FileInfo>) {
    serverFileDictionary[prefix] = files
  }

  fun addToMergedFileDictionary(prefix: String, files: List<FileInfo>) {
    mergedFileDictionary[prefix] = files
  }
}
