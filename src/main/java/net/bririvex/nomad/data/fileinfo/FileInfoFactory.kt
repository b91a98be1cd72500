
/*
 * Builds FileInfo models from server responses, local directories and files, mounted shared
 * folders, folder assets and thumbnail paths, choosing PdfFileInfo or VwxFileInfo by extension or
 * file type. A server model is first filled in place with derived fields. It is then either
 * returned as is or copied into a typed subclass through copyFromServerModel. Local directories go
 * through createFileInfoFromLocalDirectory, which derives storage type and prefix from the
 * absolute path; mounted directories add fixed flags and owner info on top. Markup infos are
 * derived from an existing FileInfo by swapping its short name inside its full name.
 */
package net.bririvex.nomad.data.fileinfo

import java.io.File
import java.util.regex.Matcher
import java.util.regex.Pattern

import net.bririvex.ResourceUriComposer
import net.bririvex.genericutils.extractPathFromResourceUri
import net.bririvex.genericutils.extractStorageTypeFromResourceUri
import net.bririvex.genericutils.getLastPathComponent
import net.bririvex.genericutils.patchCharactersInUrl
import net.bririvex.genericutils.trimEndingPathSeparator
import net.bririvex.nomad.data.FileInfo
import net.bririvex.nomad.data.FileManager
import net.bririvex.nomad.data.PdfFileInfo
import net.bririvex.nomad.data.VwxFileInfo
import net.bririvex.nomad.data.api.retrofit.models.FileAsset
import net.bririvex.nomad.data.api.retrofit.models.Flags
import net.bririvex.nomad.data.api.retrofit.models.FolderAsset
import net.bririvex.nomad.data.api.retrofit.models.MountPoint
import net.bririvex.nomad.data.api.retrofit.models.OwnerInfo
import net.bririvex.nomad.database.LocalFilesDataSource
import net.bririvex.utils.FileInfoUtils
import net.bririvex.utils.FileType
import net.bririvex.utils.FileUtils
import net.bririvex.utils.LocalPathParser
import net.bririvex.utils.NomadLogger
import net.bririvex.utils.Paths

object FileInfoFactory {

@JvmStatic
fun createFileInfoFromFilePath(filepath: String): FileInfo {
    // Only the suffix decides, case-sensitively: "a.vwg" gives VwxFileInfo, "a.pdf" gives
    // PdfFileInfo, while "A.PDF" falls through to plain FileInfo; no fields of the returned
    // instance are set here.
    return if (filepath.endsWith(".vwg")){
        VwxFileInfo()
    } else if (filepath.endsWith(".pdf")) {
        PdfFileInfo()
    } else {
        FileInfo()
    }
}

/**
 * Mutates the passed-in model first. For types other than PDF and Bririvex, that same instance
 * is returned rather than a copy.
 */
@JvmStatic
fun createFileInfoFromServerModel(serverResponseInfo: FileInfo,
    isRelated: Boolean): FileInfo {
    val nameOfFile = serverResponseInfo.name
    serverResponseInfo.shortName = Paths.getShortNameFromFileName(nameOfFile)
    // Any lastModDate already on the model is overwritten by the server date.
    serverResponseInfo.lastModDate = serverResponseInfo.serverModDate
    // Set before branching because the PDF and Bririvex builders read localFilePath back from
    // this model.
    serverResponseInfo.localFilePath = FileInfoUtils.buildLocalPath(serverResponseInfo, isRelated)

    // The type is taken from the name, not from the local path built above.
    val fileType = FileInfoUtils.getFileTypeFromName(nameOfFile)

    return when (fileType) {
        FileInfo.FILETYPE.PDF -> {
            createPdfFileInfoFromServerModel(serverResponseInfo)
        }
        FileInfo.FILETYPE.BRIRIVEX -> {
            createVwxFileInfoFromServerModel(serverResponseInfo)
        }
        else -> {
            serverResponseInfo
        }
    }
}

@JvmStatic
fun createFileInfoFromLocalDirectory(directory: File): FileInfo {
    val fileInfo = FileInfo()

    // Set first because the LocalPathParser call and composeResourceUri below both read
    // localFilePath.
    fileInfo.localFilePath = directory.absolutePath
    fileInfo.name = directory.name
    // shortName is the whole directory name, with nothing stripped.
    fileInfo.shortName = directory.name

    val storagePair = LocalPathParser(fileInfo.localFilePath, FileType.DIRECTORY).storageComponents
    fileInfo.storageType = storagePair.first
    fileInfo.storagePrefix = storagePair.second

    fileInfo.setIsNameValid(true)

    fileInfo.setIsDirectory(true)
    fileInfo.sortPriority = 2

    fileInfo.resourceUri = ResourceUriComposer.composeResourceUri(fileInfo.localFilePath, true)

    return fileInfo
}

@JvmStatic
fun createFileInfoForPhysicalFile(file: File, fileManager: FileManager): FileInfo? {
    return if (file.isDirectory){
        // File.listFiles returns null when the path cannot be listed, so both null and empty lead
        // to a null result that callers must handle.
        val listFiles = file.listFiles()
        if (listFiles == null || listFiles.isEmpty()){
            // empty folders get no info
            return null
        }

        // Shared paths take the mounted branch, which also consults the local data source.
        if (Paths.isShared(file.absolutePath)){
            createFileInfoFromLocalMountedDirectory(file, fileManager.localDataSource)
        } else {
            createFileInfoFromLocalDirectory(file)
        }
    } else {
        // a non-empty internal directory is presented as a directory
        if (FileUtils.isInternalDirNonEmpty(file)){
            createFileInfoFromLocalDirectory(file)
        } else {
            // Plain files are delegated to FileManager with false as the second argument.
            fileManager.createFileInfoFromLocalFile(file, false)
        }
    }
}

@JvmStatic
fun createFileInfoFromLocalMountedDirectory(file: File,
    localFilesDataSource: LocalFilesDataSource
): FileInfo {
    val directory = createFileInfoFromLocalDirectory(file)
    val owner = Paths.parseOwnerFromSharedFilePath(directory.localFilePath)
    // The lookup key is the absolute path set by createFileInfoFromLocalDirectory.
    val originalFilePath = localFilesDataSource.getMountPathToOriginalPathForFile(directory.localFilePath)

    directory.flags = composeFlagsForMountedFile()
    directory.ownerInfo = composeOwnerInfoForMountedFile(owner, directory.storageType,
        directory.storagePrefix, originalFilePath)

    val originalPath = directory.ownerInfo?.mountPoint
    // If the mount point's path ends in the directory's own name, the shown name becomes the last
    // component of mountPath; for example, name "Plans" with mountPath ".../Plans 2" becomes
    // "Plans 2". Without a mount point the name is kept.
    if (originalPath != null && getLastPathComponent(originalPath.path) == directory.name) {
        directory.name = getLastPathComponent(originalPath.mountPath)
    }

    return directory
}

@JvmStatic
fun createMarkupInfo(fileInfo: FileInfo, newShortName: String,
        isRelated: Boolean = false): FileInfo {

    val markupFileInfo = FileInfo()

    markupFileInfo.exists = true
    markupFileInfo.setIsNameValid(true)

    markupFileInfo.shortName =  newShortName
    markupFileInfo.name = getCorrectMarkupInfoName(fileInfo, newShortName)

    // Parent directory and new name are joined directly, with no separator added here.
    markupFileInfo.localFilePath = Paths.getParentDir(fileInfo.localFilePath) + markupFileInfo.name
    markupFileInfo.folderPrefix = fileInfo.folderPrefix

    markupFileInfo.resourceUri = ResourceUriComposer.composeResourceUri(markupFileInfo.localFilePath, isRelated = isRelated)
    // Read back from the URI just composed, so this must follow the line above.
    markupFileInfo.storageType = extractStorageTypeFromResourceUri(markupFileInfo.resourceUri)

    return markupFileInfo
}

/**
 * Pattern.LITERAL makes characters such as '.' or '(' in the short name match literally, and
 * quoteReplacement keeps '$' or '\' in the new name literal. Only the first occurrence is
 * replaced. For example, shortName "plan", name "plan.vwx" and newShortName "site" give
 * "site.vwx", while shortName "plan.pdf" gives "site.pdf". If the short name is absent from the
 * name, the name is returned unchanged.
 */
private fun getCorrectMarkupInfoName(fileInfo: FileInfo, newShortName: String): String {
    val regex = Pattern.compile(
        fileInfo.shortName,
        Pattern.LITERAL
    )
    val matcher = regex.matcher(fileInfo.name)

    return if (fileInfo.shortName.endsWith(".pdf")){
        matcher.replaceFirst(Matcher.quoteReplacement("$newShortName.pdf"))
    } else {
        matcher.replaceFirst(Matcher.quoteReplacement(newShortName))
    }
}

@JvmStatic
fun createFolderInfoFromFolderAssetAndSharingData(folder: FolderAsset): FileInfo {
    val folderInfo = createFileInfoFromFolderAsset(folder)
    // createFileInfoFromFolderAsset leaves localFilePath unset, so it is derived here from storage
    // type and prefix.
    folderInfo.localFilePath = Paths.getLocalFilePathFromStorageData(folderInfo.storageType,
        folderInfo.storagePrefix
    )
    return folderInfo
}

@JvmStatic
fun createFileInfoFromFolderAsset(folderAsset: FolderAsset): FileInfo {
    // Only a folder with no mount point and a valid name gets the rebuilt URI; otherwise the
    // asset's URI is used as is.
    val treatAsShared = folderAsset.ownerInfo?.mountPoint == null && folderAsset.isNameValid
    val properResourceUri = if (treatAsShared) {
        getNonEscapedResourceUri(folderAsset)
    } else {
        folderAsset.resourceUri
    }
    return FileInfo().apply {
        exists = folderAsset.exists
        setIsNameValid(folderAsset.isNameValid)
        name = folderAsset.name
        storagePrefix = folderAsset.prefix
        resourceUri = properResourceUri
        storageType = folderAsset.storageType
        setIsDirectory(true)
        sortPriority = 2
        sharingInfo = folderAsset.sharingInfo
        flags = folderAsset.flags
        ownerInfo = folderAsset.ownerInfo
    }
}

@JvmStatic
fun createTempThumbnailFileAsset(thumbPath: String): FileAsset {
    val file = File(thumbPath)
    val (storageType, storagePrefix) =
        LocalPathParser(file.absolutePath,FileType.THUMBNAIL).storageComponents

    return FileAsset(
        name = file.name,
        prefix = storagePrefix,
        storageType = storageType,
        resourceUri = ResourceUriComposer.composeResourceUri(file.absolutePath),
        exists = false,
        size = file.length(),
        isNameValid = true
    )
}

// Swaps the escaped path inside the resource URI for the folder's raw prefix
private fun getNonEscapedResourceUri(folderAsset: FolderAsset): String {
    // If the patched path does not appear verbatim in the URI, replace changes nothing and the
    // asset's URI is returned as is.
    val patchedCharactersUri = patchCharactersInUrl(extractPathFromResourceUri(folderAsset.resourceUri))
    return folderAsset.resourceUri.replace(patchedCharactersUri, trimEndingPathSeparator(folderAsset.prefix))
}

private fun createPdfFileInfoFromServerModel(modelFileInfo: FileInfo): PdfFileInfo {
    // The cast holds because copyFromServerModel returns its own receiver.
    return (PdfFileInfo().copyFromServerModel(modelFileInfo) as PdfFileInfo).apply {
        // These three fields are not copied by copyFromServerModel, so they are taken over here.
        localFilePath = modelFileInfo.localFilePath
        downloadURL = modelFileInfo.downloadURL
        fileThumbnailURL = modelFileInfo.fileThumbnailURL
    }
}

@JvmStatic
fun createVwxFileInfoFromServerModel(modelFileInfo: FileInfo): VwxFileInfo {
    // getRelatedFile reads relatedFiles, which copyFromServerModel fills, so the copy must run
    // first.
    return (VwxFileInfo().copyFromServerModel(modelFileInfo) as VwxFileInfo).apply {
        val fileName = name
        val fileExtension = FileInfoUtils.getVWFileExtensionByName(fileName)
        addVwgProperties(
            getRelatedFile(FileInfo.FILETYPE.VW_3D_PROJECT),
            this,
            modelFileInfo,
            fileExtension
        )
        // Bririvex entries use the 3D thumbnail rather than the model's fileThumbnailURL.
        fileThumbnailURL = modelFileInfo.thumbnail3d
    }
}

@JvmStatic
fun FileInfo.copyFromServerModel(modelFileInfo: FileInfo): FileInfo {
    return apply {
        exists = modelFileInfo.exists
        setIsNameValid(modelFileInfo.isNameValid)
        name = modelFileInfo.name
        storagePrefix = modelFileInfo.storagePrefix
        resourceUri = modelFileInfo.resourceUri
        storageType = modelFileInfo.storageType
        version = modelFileInfo.version
        lastModDate = modelFileInfo.lastModDate
        localModDate = modelFileInfo.localModDate
        shortName = modelFileInfo.shortName
        folderPrefix = modelFileInfo.folderPrefix
        // Always marks the result as a file, whatever the model says.
        setIsDirectory(false)
        thumbnail3d = modelFileInfo.thumbnail3d
        fullSize = modelFileInfo.fullSize
        serverModDate = modelFileInfo.serverModDate
        fileSize = modelFileInfo.fileSize
        related = modelFileInfo.related
        flags = modelFileInfo.flags
        sharingInfo = modelFileInfo.sharingInfo
        ownerInfo = modelFileInfo.ownerInfo
        // Built from the shortName and related list just copied; a null map adds nothing, and
        // putAll overwrites matching keys but keeps any existing entries.
        val relatedMap = FileInfoUtils.transformRelatedListToRelatedMap(shortName, related)

        relatedMap?.let {
            relatedFiles.putAll(it)
        }
    }
}

private fun addVwgProperties(vwgInfo:FileInfo?,
    result: VwxFileInfo,
    modelFileInfo: FileInfo,
    vwFileExtension: String?
) {
    if (vwgInfo == null) {
        NomadLogger.logWarning("VwxFileInfo","tried to create info from model but vwg related file was null: ${result.name}")
        // Without a related vwg file, the path is composed from the model's name and local path;
        // the !! throws if no extension was found for the name.
        result.localFilePath = Paths.composeInternalPathForRelatedExtension(
            modelFileInfo.name,
            modelFileInfo.localFilePath,
            vwFileExtension!!,
            ".vwg"
        )
    } else {
        // With a vwg file, both the download URL and the local path point to that related file
        // instead of the model.
        result.downloadURL = vwgInfo.downloadURL
        result.localFilePath = vwgInfo.localFilePath
    }
}

private fun composeOwnerInfoForMountedFile(
    owner: String,
    storageType: String,
    storagePrefix: String,
    mountPathToOriginalPath: Pair<String, String>?): OwnerInfo {
    // Three string fields are left empty and the permissions are fixed to download, modify and
    // view. The mount point exists only when the data source returned a pair.
    return OwnerInfo(
        owner,
        "",
        "",
        "",
        true,
        listOf("download", "modify", "view"),
        LocalFilesDataSource.DEFAULT_SERVER_DATE,
        mountPathToOriginalPath?.let { pathFromShareDataSource ->
            val (mountPath, originalPath) = pathFromShareDataSource
            // The pair is destructured as (mountPath, originalPath) but passed to MountPoint with
            // originalPath first.
            MountPoint(storageType, storagePrefix, originalPath, mountPath)
        }
    )
}

private fun composeFlagsForMountedFile(): Flags {
    // Every mounted entry gets the same fixed flags, marked valid, supported, not duplicate and
    // mounted.
    return Flags(isNameValid = true, isFileTypeSupported = true, isNameDuplicate = false,
        isSupported = true, isMounted = true)
}
}
