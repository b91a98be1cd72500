
/*
 * Builds and parses the local file paths and server resource URIs for the signed-in user's files.
 * Local directories come from the app's external files directories plus the session user's login.
 * Sibling "-internal" and "-queue" directories mirror the user's files tree, and conversions
 * between the trees swap only the leading directory. Resource URI helpers recognize the
 * per-storage shared-with-me prefixes and shareable-link URIs, and turn URI owner, storage type
 * and path into local paths. Most functions read the user from Session.requireUser() on every
 * call, so a user must be in the session before they run.
 */
package net.bririvex.utils

import net.bririvex.utils.FileInfoExtensions.isMountedRoot
import android.content.Context
import android.text.TextUtils
import java.io.File
import java.util.Objects
import net.bririvex.genericutils.VALID_FILENAME_PATTERN
import net.bririvex.genericutils.extractOwnerFromResourceUri
import net.bririvex.genericutils.extractPathFromResourceUri
import net.bririvex.genericutils.extractStorageTypeFromResourceUri
import net.bririvex.genericutils.decodeSpecialCharacters
import net.bririvex.genericutils.validateResourceUri
import net.bririvex.genericutils.getFirstPathComponent
import net.bririvex.genericutils.getLastPathComponent
import net.bririvex.genericutils.removeLastPathComponent
import net.bririvex.genericutils.removeLastPathComponentOrEmpty
import net.bririvex.genericutils.trimEndingPathSeparator
import net.bririvex.genericutils.trimStartingPathSeparator
import net.bririvex.nomad.data.FileInfo
import net.bririvex.nomad.data.api.retrofit.models.FileAsset
import net.bririvex.nomad.session.Session

object Paths {

const val FILES_DIRECTORY = "files"
const val MEASUREMENTS_DIRECTORY = "measurements"
const val LINKS_DIRECTORY = "links"
const val PICTURES_DIRECTORY = "pictures"
const val SHARED = "shared"
private const val TEMP = "unzipped"
const val SHARED_WITH_ME_COMPONENT = "shared_with_me"
/**
 * Four shared-with-me URI roots, one per storage type; they are matched case-insensitively, and
 * none is a prefix of another.
 */
const val SHARED_WITH_ME_S3_PREFIX = "/restapi/public/v2/s3/shared_with_me"
const val SHARED_WITH_ME_DROPBOX_PREFIX = "/restapi/public/v2/dropbox/shared_with_me"
const val SHARED_WITH_ME_GOOGLE_DRIVE_PREFIX = "/restapi/public/v2/google_drive/shared_with_me"
const val SHARED_WITH_ME_INTERNAL_PREFIX = "/restapi/public/v2/internal/shared_with_me"
/**
 * Used as a regex in resourceUriToUUID; its ':' and '/' match literally.
 */
private const val VALID_LINK_RESOURCE_URI_PREFIX = "/restapi/public/v2/shareable_link/:metadata/"
private const val SHARED_LINK_INFIX = "/links/"
private const val PRESENTATION_LINK_INFIX = "/presentations/"

/**
 * getExternalFilesDir returns null while shared storage is unavailable; requireNonNull turns that
 * into a NullPointerException with this message, and the next three methods do the same.
 */
@JvmStatic
fun filesDirectory(context: Context): File =
    Objects.requireNonNull(context.getExternalFilesDir(FILES_DIRECTORY),
        "Shared storage is not currently available.")

@JvmStatic
fun linksDirectory(context: Context): File =
    Objects.requireNonNull(context.getExternalFilesDir(LINKS_DIRECTORY),
        "Shared storage is not currently available.")

@JvmStatic
fun measurementsDirectory(context: Context): File =
    Objects.requireNonNull(context.getExternalFilesDir(MEASUREMENTS_DIRECTORY),
        "Shared storage is not currently available.")

@JvmStatic
fun picturesDirectory(context: Context): File =
    Objects.requireNonNull(context.getExternalFilesDir(PICTURES_DIRECTORY),
        "Shared storage is not currently available.")

/**
 * Example: files dir "/x/files" and login "user1" give "/x/files/user1"; passing true to
 * concatPath keeps the leading slash.
 */
@JvmStatic
fun userFilesDirectory(context: Context): String =
    concatPath(listOf(filesDirectory(context).absolutePath, login), true)

@JvmStatic
fun userMeasurementsDirectory(context: Context): String =
    concatPath(listOf(measurementsDirectory(context).absolutePath, login), true)

@JvmStatic
fun userLinksDirectory(context: Context): String =
    concatPath(listOf(linksDirectory(context).absolutePath, login), true)

/**
 * Drops the login from the session user's files directory, giving the parent that holds the user
 * folder and its "-internal" and "-queue" siblings.
 */
@JvmStatic
fun rootFilesDirectory(): String = removeLastPathComponent(userFilesDirectory())

@JvmStatic
fun rootStorageDirectory(): String = removeLastPathComponent(rootFilesDirectory())

@JvmStatic
fun userFilesDirectory(): String = Session.requireUser().userFilesDirectory

/**
 * Case-insensitive prefix test against the "-internal" sibling; a null path gives false.
 */
@JvmStatic
fun isInternal(path: String?): Boolean =
    path?.startsWith(internalUserDirectory(), true) ?: false

@JvmStatic
fun isQueue(path: String?): Boolean =
    path?.startsWith(queueUserDirectory(), true) ?: false

@JvmStatic
fun userS3Directory() = userFilesDirectory() + "/s3"

/**
 * The suffix is appended with no slash, so "/x/files/user1" becomes the sibling
 * "/x/files/user1-internal", not a child.
 */
@JvmStatic
fun internalUserDirectory() = userFilesDirectory() + "-internal"

@JvmStatic
fun userSharedDirectory() = userFilesDirectory() + "/$SHARED"

@JvmStatic
fun queueUserDirectory() = userFilesDirectory() + "-queue"

@JvmStatic
fun temp3dModelDirectory() = "${userFilesDirectory()}/$TEMP/"

/**
 * Relative prefixes with no leading root; each ends with '/', e.g. "user1/s3/".
 */
@JvmStatic
fun rootUserPrefix() = "$login/"

@JvmStatic
fun localInternalPrefix() = "$login-internal/"

@JvmStatic
fun localQueuePrefix() = "$login-queue/"

@JvmStatic
fun rootS3Prefix() = rootUserPrefix() + "s3/"

@JvmStatic
fun rootSharedWithMePrefix() = rootUserPrefix() + "$SHARED/"

@JvmStatic
fun rootDropBoxPrefix() = rootUserPrefix() + "dropbox/"

@JvmStatic
fun rootGoogleDrivePrefix() = rootUserPrefix() + "google_drive/"

/**
 * Example: "/x/files/user1-internal/s3/a.vwg" becomes "/x/files/user1/s3/a.vwg"; paths outside the
 * internal directory give null.
 */
@JvmStatic
fun getPathByInternalPath(internalPath: String): String? {
    val internalUserDirectory = internalUserDirectory()
    return if (internalPath.startsWith(internalUserDirectory, true)) {
        internalPath.replaceFirst("(?i)$internalUserDirectory".toRegex(), userFilesDirectory())
    } else {
        null
    }
}

@JvmStatic
fun getExistingInternalPathByPath(path: String): String? = getInternalPathByPath(path, true)

@JvmStatic
fun getVirtualInternalPathByPath(path: String) : String? = getInternalPathByPath(path, false)

/**
 * Accepts the user directory itself or anything under it, case-insensitively, and maps it into the
 * "-internal" tree before decoding. Example: "/x/files/user1/s3/a.vwg" gives
 * "/x/files/user1-internal/s3/a.vwg". With checkExisting it returns null when that file is
 * missing. Paths outside the user directory give "" rather than null.
 */
private fun getInternalPathByPath(path: String, checkExisting: Boolean): String? {
    val userFilesDirectory = userFilesDirectory()
    val path_Regex = "(?i)$userFilesDirectory$|$userFilesDirectory/.*".toRegex()
    val internalPath = if (path.matches(path_Regex)) {
        val decodedPath = decodeSpecialCharacters(path.replaceFirst("(?i)$userFilesDirectory".toRegex(), internalUserDirectory()))
        if (checkExisting && !File(decodedPath).exists()) {
            return null
        }
        decodedPath
    } else {
        ""
    }
    return internalPath
}

/**
 * Example: name "plan.pdf", path "/x/files/user1/s3/plan.pdf", ".pdf" to ".xml.zip" gives
 * "/x/files/user1-internal/s3/plan.xml.zip". A name without the extension gives "".
 */
@JvmStatic
fun composeInternalPathForRelatedExtension(
        masterFileName: String,
        masterFilePath: String,
        masterFileExtension: String,
        internalFileExtension: String): String? {
    return if (masterFileName.endsWith(masterFileExtension, ignoreCase = true)) {
        // The virtual lookup never returns null, so this chain only yields a string. The (?i)...$
        // regex replaces only the trailing extension, whatever its case.
        getVirtualInternalPathByPath(masterFilePath)
                ?.replace("(?i)$masterFileExtension$".toRegex(), internalFileExtension)
    } else {
        ""
    }
}

/**
 * Files that are not Bririvex files keep their original path instead of getting an internal
 * one.
 */
@JvmStatic
fun composeInternalPathForBririvexFiles(fileName: String, filePath: String): String {
    val vwFileExtension = FileInfoUtils.getVWFileExtensionByName(fileName)
    return if (vwFileExtension != null) {
        // The !! holds because composeInternalPathForRelatedExtension reaches null only through
        // getVirtualInternalPathByPath, which never returns null.
        composeInternalPathForRelatedExtension(fileName, filePath, vwFileExtension, ".vwg")!!
    } else {
        filePath
    }
}

/**
 * replace swaps every case-insensitive occurrence of the extension text, not only the one at the
 * end.
 */
@JvmStatic
fun changeBririvexExtensionToVwg(fileName: String): String {
    val vwFileExtension = FileInfoUtils.getVWFileExtensionByName(fileName) ?: error("Wrong extension")
    // error() throws IllegalStateException for names without a Bririvex extension.
    return fileName.replace(vwFileExtension, ".vwg", ignoreCase = true)
}

/**
 * Measurement and snapshot siblings are derived only for PDF masters; any other name gives "".
 */
@JvmStatic
fun getMeasurementPathForFile(masterFileName: String, masterFilePath: String) = composeInternalPathForRelatedExtension(masterFileName, masterFilePath, ".pdf", ".xml.zip")

@JvmStatic
fun getSnapPathForFile(masterFileName: String, masterFilePath: String) = composeInternalPathForRelatedExtension(masterFileName, masterFilePath, ".pdf", ".vwsnap")

// Only PDFs get a queued thumbnail: the master path moved into the queue directory with ".png" appended.
@JvmStatic
fun composeThumbnailQueuePath(masterFilePath: String, filename: String): String? {
    // Throws IllegalArgumentException unless the path ends with the name. Example:
    // "/x/files/user1/s3/a.pdf" gives "/x/files/user1-queue/s3/a.pdf.png".
    require(masterFilePath.endsWith(filename, ignoreCase = true)) { "Expected $masterFilePath to end with $filename" }
    return if (FileInfoUtils.getFileTypeFromName(filename) == FileInfo.FILETYPE.PDF) {
        masterFilePath.replaceFirst(userFilesDirectory().toRegex(), queueUserDirectory()) + ".png"
    } else {
        null
    }
}

/**
 * Example: "user1/shared/o2/dropbox/f/" loses "user1/shared/", giving "o2/dropbox/f/". The
 * recursive call drops "o2/", leaving "dropbox/f/", so the result is "dropbox". Unknown roots
 * throw IllegalArgumentException.
 */
@JvmStatic
fun getStorageTypeFromUserPrefix(storagePrefix: String): String {
    val root_S3 = "s3"
    val root_DROPBOX = "dropbox"
    val root_GOOGLE_DRIVE = "google_drive"

    if (storagePrefix.startsWith(rootSharedWithMePrefix(), ignoreCase = true)) {
        return getStorageTypeFromUserPrefix(storagePrefix.substring(rootSharedWithMePrefix().length))
    }

    // Removes the first component (the owner or login) and its slash before matching the storage
    // root.
    val userlessPrefix = storagePrefix.substringAfter(getFirstPathComponent(storagePrefix) + "/")
    return when {
        userlessPrefix.startsWith(root_S3, ignoreCase = true) -> root_S3
        userlessPrefix.startsWith(root_DROPBOX, ignoreCase = true) -> root_DROPBOX
        userlessPrefix.startsWith(root_GOOGLE_DRIVE, ignoreCase = true) -> root_GOOGLE_DRIVE
        else -> throw IllegalArgumentException(
                "Folder prefix $storagePrefix starts with unexpected root prefix")
    }
}

/**
 * Removes shared with me prefix from passed [path].
 * Throws IllegalArgumentException if [path] does not have shared with me prefix
 */
@JvmStatic
fun removeSharedWithMeStoragePrefix(path: String): String {
    // getSharedWithMeStoragePrefix already throws for paths without a prefix, so the require only
    // re-checks the matched prefix.
    val prefixToRemove = getSharedWithMeStoragePrefix(path)
    require(path.startsWith(prefixToRemove, ignoreCase = true)) {
        "Expected file with any shared with me prefix, " +
                "but resourceUri was: $path"
    }
    return path.replaceFirst(prefixToRemove, "")
}

/**
 * Check if passed [resourceUri] has any shared with me prefix
 */
@JvmStatic
fun isSharedWithMeResourceUri(resourceUri: String) = resourceUri.startsWith(
        SHARED_WITH_ME_S3_PREFIX, true
) || resourceUri.startsWith(
        SHARED_WITH_ME_DROPBOX_PREFIX, true
) || resourceUri.startsWith(
        SHARED_WITH_ME_GOOGLE_DRIVE_PREFIX, true
) || resourceUri.startsWith(
        SHARED_WITH_ME_INTERNAL_PREFIX, true
)

/**
 * Returns shared with me resource uri prefix for [path]
 * Throws IllegalArgumentException if [path] has no shared with me prefix
 */
@JvmStatic
fun getSharedWithMeStoragePrefix(path: String): String =
        when {
            // Because the four prefixes differ right after "/v2/", the order of these branches
            // does not change which one matches.
            path.startsWith(SHARED_WITH_ME_S3_PREFIX, ignoreCase = true) ->
                SHARED_WITH_ME_S3_PREFIX
            path.startsWith(SHARED_WITH_ME_GOOGLE_DRIVE_PREFIX, ignoreCase = true) ->
                SHARED_WITH_ME_GOOGLE_DRIVE_PREFIX
            path.startsWith(SHARED_WITH_ME_DROPBOX_PREFIX, ignoreCase = true) ->
                SHARED_WITH_ME_DROPBOX_PREFIX
            path.startsWith(SHARED_WITH_ME_INTERNAL_PREFIX, ignoreCase = true) ->
                SHARED_WITH_ME_INTERNAL_PREFIX
            else -> throw IllegalArgumentException(
                    "Expected file with any shared with me prefix, " +
                            "but resourceUri was: $path")
        }

/**
 * Example: "user1/s3/docs/a/" with "s3" gives "docs/a/". If "$storageType/" is absent,
 * substringAfter returns the whole input.
 */
@JvmStatic
fun getFolderSuffixFromStoragePrefix(storagePrefix: String, storageType: String): String {
    return storagePrefix.substringAfter("$storageType/")
}

/**
 * Keeps components 0..lastComponentIndex, each followed by '/'. Example: "a/b/c/" with 1 gives
 * "a/b/". A leading slash makes token 0 empty, so "/a/b" with 0 gives "/".
 */
@JvmStatic
fun getSubPath(path: String, lastComponentIndex: Int): String {
    val newPath = StringBuilder()
    val tokens = path.split("/").dropLastWhile { it.isEmpty() }.toTypedArray()
    require(lastComponentIndex in 0 until tokens.size) {
        "Input lastComponentIndex must be between 0 and ${tokens.size - 1}."
    }

    for (index in 0..lastComponentIndex) {
        newPath.append(tokens[index])
        newPath.append("/")
    }
    return newPath.toString()
}

@JvmStatic
fun composeLocalPath(userInternalPath: String, storageType: String?, filePath: String?): String {
    return "$userInternalPath/$storageType/$filePath"
}

@JvmStatic
fun composeUserLocalPath(owner: String, storageType: String, path: String): String {
    return "$owner/$storageType/$path"
}

/**
 * Throws unless the path is under the user's files directory, then strips the root files directory
 * and the last component. Example: "/x/files/user1/s3/docs/a.pdf" leaves the "/user1/s3/docs"
 * folder part.
 */
@JvmStatic
fun composeFolderPrefixFromFullPath(path: String): String {
    require(path.startsWith(userFilesDirectory(), true)) {
        "Expected $path to start with ${userFilesDirectory()}"
    }
    return removeLastPathComponent(
            path.replaceFirst("(?i)${rootFilesDirectory()}".toRegex(), ""))
}

/**
 * A literal, case-sensitive removal of the root files directory, then the trailing separator is
 * trimmed; the leading slash stays.
 */
@JvmStatic
fun extractUserPrefixFromLocalPath(path: String): String {
    return trimEndingPathSeparator(path.replaceFirst(rootFilesDirectory(), ""))
}

@JvmStatic
fun composeUserPrefixFromStorageData(storageType: String, storagePrefix: String): String {
    return rootUserPrefix() + "$storageType/" + storagePrefix
}

@JvmStatic
fun composeUserlessPrefixFromStorageData(storageType: String, storagePrefix: String): String {
    return "$storageType/" + storagePrefix
}

/**
 * Checks NomadConstants.EXTENSIONS in list order against the lowercased name and strips only the
 * first match. The rest of the name keeps its case, and a listed extension must be lowercase to
 * ever match.
 */
@JvmStatic
fun getShortNameFromFileName(filename: String): String {
    var fileName = filename

    for (ext in NomadConstants.EXTENSIONS) {
        if (fileName.lowercase().endsWith(ext)) {
            fileName = fileName.substring(0, fileName.length - ext.length)
            break
        }
    }
    return fileName
}

@JvmStatic
fun getLocalFilePathFromStorageData(storageType: String, storagePrefix: String): String {
    return userFilesDirectory() + "/" + storageType + "/" + storagePrefix
}

/**
 * Creates shared with me resourceUri for file or folder with [storagePrefix].
 * A trailing slash is appended when [fileType] is "folder".
 */
@JvmStatic
fun composeSharedWithMeResourceUri(
        owner: String?,
        storageType: String,
        storagePrefix: String,
        fileType: String
): String {
    // Example: owner "o1", "s3", prefix "o1/s3/docs/plan", type "folder" gives
    // "/restapi/public/v2/s3/shared_with_me/folder/o:o1/p:docs/plan/". The "o1/s3/" part is
    // removed as a regex at its first occurrence.
    val folderPrefix = "$owner/$storageType/"
    val suffixPrefix = storagePrefix.replaceFirst(folderPrefix.toRegex(), "")
    val sharedWithMeUrl = sharedWithMeUrl(storageType)

    return "$sharedWithMeUrl/$fileType/o:$owner/p:$suffixPrefix" + if (fileType == "folder") "/" else ""
}

@JvmStatic
fun isLegalFilename(fileName: String): Boolean {
    // matches() requires the whole name to fit the pattern, not just a part of it.
    return VALID_FILENAME_PATTERN.matcher(fileName).matches()
}

/**
 * File.parent is null for a bare name like "a.pdf"; "/x/a.pdf" gives "/x/" with the slash
 * appended.
 */
@JvmStatic
fun getParentDir(path: String): String? {
    val parentDir = File(path).parent
    return if (parentDir == null) {
        null
    } else {
        "$parentDir/"
    }
}

@JvmStatic
fun doesFileExistOnDisk(path: String?): Boolean {
    return path?.let { File(it) }?.exists() ?: false
}

/**
 * Counts slashes after trimming the trailing separator, plus one. Example: "a/b/c/" gives 3, "/a"
 * gives 2, and "" gives 1.
 */
@JvmStatic
fun getPathComponentsCount(completePath: String): Int = trimEndingPathSeparator(completePath).foldIndexed(0) {i, k, c -> if (c == '/') k+1 else k } + 1

/**
 * Works in all three trees with case-sensitive prefixes. Example:
 * "/x/files/user1-internal/shared/o2/s3/a.vwg" gives "o2". A remainder with no slash is returned
 * whole, and other paths throw IllegalArgumentException.
 */
@JvmStatic
fun parseOwnerFromSharedFilePath(path: String): String {
    val tempPath = when {
        path.startsWith("${userFilesDirectory()}/$SHARED/") -> {
            path.substringAfter("${userFilesDirectory()}/$SHARED/")
        }
        path.startsWith("${internalUserDirectory()}/$SHARED/") -> {
            path.substringAfter("${internalUserDirectory()}/$SHARED/")
        }
        path.startsWith("${queueUserDirectory()}/$SHARED/") -> {
            path.substringAfter("${queueUserDirectory()}/$SHARED/")
        }
        else -> {
            throw IllegalArgumentException("Unexpected local path for shared file: $path")
        }
    }
    val slashIndex= tempPath.indexOf('/')
    val newSlashIndex = if (slashIndex != -1) slashIndex else tempPath.length
    return tempPath.substring(0, newSlashIndex)
}

/**
 * Null when the internal copy of the shared-with-me directory does not exist on disk.
 */
@JvmStatic
fun getSharedWithMeInternalPath() = getExistingInternalPathByPath(getSharedWithMePath())

/**
 * Example: "/x/files" and "user1/shared/" give "/x/files/user1/shared".
 */
@JvmStatic
fun getSharedWithMePath() = concatPath(listOf(rootFilesDirectory(), rootSharedWithMePrefix()), true)

@JvmStatic
fun extractSuffixFromUrl(url: String): String {
    // Trailing empty tokens are dropped first, so "a/b/" gives "b".
    val splitUrl = url.split("/".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
    return splitUrl[splitUrl.size - 1]
}

/**
 * Case-sensitive prefix test against the default base URL plus the infix; isPresentationLink below
 * works the same way.
 */
@JvmStatic
fun isSharedLink(url: String): Boolean =
    url.startsWith(MiscUtils.getDefaultBaseUrl() + SHARED_LINK_INFIX, false)

@JvmStatic
fun isPresentationLink(url: String): Boolean =
    url.startsWith(MiscUtils.getDefaultBaseUrl() + PRESENTATION_LINK_INFIX, false)

@JvmStatic
fun splitPath(path: String): List<String> {
    return if (!TextUtils.isEmpty(path)) {
        // Empty tokens are filtered out, so "/a//b/" gives ["a", "b"].
        path.split("/".toRegex()).dropLastWhile { it.isEmpty() }.filter { !it.isBlank() }
    } else {
        listOf()
    }
}

@JvmStatic
fun extractUserPrefixFromResourceUri(resourceUri: String): String{
    // Joins owner, storage type and path with no leading slash, unlike
    // extractFolderPrefixFromResourceUri, which validates the URI first and keeps only the parent
    // folder.
    return concatPath(listOf(extractOwnerFromResourceUri(resourceUri), extractStorageTypeFromResourceUri(resourceUri),extractPathFromResourceUri(resourceUri)))
}

@JvmStatic
fun extractFolderPrefixFromResourceUri(resourceUri: String): String{
    validateResourceUri(resourceUri)
    return concatPath(listOf(extractOwnerFromResourceUri(resourceUri), extractStorageTypeFromResourceUri(resourceUri),removeLastPathComponent(extractPathFromResourceUri(resourceUri))))
}

@JvmStatic
fun extractNameFromResourceUri(resourceUri: String): String {
    // Validation sees the raw URI, while the name is taken from the decoded one.
    validateResourceUri(resourceUri)
    return getLastPathComponent(extractPathFromResourceUri(decodeSpecialCharacters(resourceUri)))
}

/**
 * Builds root + "/shared/<owner>" (for shared-with-me URIs or another owner) + "/<storageType>"
 * (unless related) + "/" + prefix. Example: a non-related s3 file of owner "o2" at "docs/a.pdf"
 * gives "<root>/shared/o2/s3/docs/a.pdf".
 */
@JvmStatic
fun composeLocalFilePath(resourceUri: String, prefix: String? = null, isRelated: Boolean = false): String{
    val decodedResourceUri = decodeSpecialCharacters(resourceUri)
    val cleanPrefix = prefix ?: extractPathFromResourceUri(decodedResourceUri)
    val storageType = extractStorageTypeFromResourceUri(decodedResourceUri)
    val owner = extractOwnerFromResourceUri(decodedResourceUri)
    // The internal storage type is always handled as related, so its path gets no storage-type
    // component.
    val related = isRelated || storageType == "internal"

    val rootFolder = FileInfoUtils.getRootFolder(related)
    val filePath = StringBuilder(rootFolder)
    if (isSharedWithMeResourceUri(decodedResourceUri)
            || owner != Session.requireUser().login) {
        filePath.append("/shared/")
        filePath.append(owner)
    }
    if (!related) {
        filePath.append("/").append(storageType)
    }

    filePath.append("/").append(cleanPrefix)

    val composedPath = filePath.toString()
    // Throws IllegalArgumentException if the decoded prefix, for example through "..", resolves
    // outside the root folder.
    requireInsideDirectory(composedPath, rootFolder)
    return composedPath
}

/**
 * canonicalFile resolves ".." and symlinks and may throw IOException. Kotlin's File.startsWith
 * compares whole path components, so "/a/bc" is not inside "/a/b".
 */
private fun requireInsideDirectory(path: String, baseDirectory: String) {
    val base = File(baseDirectory).canonicalFile
    val target = File(path).canonicalFile
    require(target.startsWith(base)) { "Path $path is outside of $baseDirectory" }
}

/**
 * A null receiver gives false; the prefix test is case-sensitive.
 */
@JvmStatic
fun String?.isDownloadUrlForSharedLink(): Boolean {
    return this?.startsWith("/restapi/public/v2/shareable_link", false) ?: false
}

/**
 * Any storage type other than s3, google_drive and internal maps to the dropbox URL.
 */
@JvmStatic
fun sharedWithMeUrl(storageType: String) : String =
        when (storageType) {
            "s3" -> "/restapi/public/v2/s3/shared_with_me"
            "google_drive" -> "/restapi/public/v2/google_drive/shared_with_me"
            "internal" -> SHARED_WITH_ME_INTERNAL_PREFIX
            else -> "/restapi/public/v2/dropbox/shared_with_me"
        }

@JvmStatic
fun composeSsoRedirectUrl(serverAddress: String, temporaryToken: String) : String =
             "$serverAddress/accounts/promote-to-session/$temporaryToken/"

/**
 * Plain string concatenation; none of the parameters are URL-encoded.
 */
@JvmStatic
fun constructRedirectUrlForEnvironment(
    environment: String,
    loginSuffixForActivity: String,
    view: String,
    scheme: String,
    customLinkPackage: String
): String =
    "https://$environment$loginSuffixForActivity" +
            "?view=$view&scheme=$scheme&package=$customLinkPackage"

/**
 * True for every path not under the root files directory, compared case-sensitively.
 */
@JvmStatic
fun isSharedLinkPath(path: String): Boolean = !path.startsWith(rootFilesDirectory(), false)

@JvmStatic
fun composeSharedLinkLocalPath(filesDirPath: String, fileName: String): String {
    return "$filesDirPath/$fileName"
}

@JvmStatic
fun composeSharedLinkLocalPathFromAsset(filesDirPath: String, versionId: String, uuid: String): String {
    return composeSharedLinkLocalPath(filesDirPath, composeSharedLinkFileName(versionId, uuid))
}

/**
 * Joins the version id and uuid with a fixed separator text.
 */
@JvmStatic
fun composeSharedLinkFileName(versionId: String, uuid: String): String {
    return versionId + "(^+=+^)" + uuid
}


/**
 * Example: "/restapi/public/v2/shareable_link/:metadata/abc123/folder/x/" is cut to
 * ".../:metadata/abc123/", and the greedy group gives "abc123". A URI with no match throws
 * NullPointerException.
 */
@JvmStatic
fun resourceUriToUUID(resourceUri: String): String {
    val regex = "$VALID_LINK_RESOURCE_URI_PREFIX(.*)/".toRegex()
    val sharedLinkResourceUriForRegex = dropSharedLinkSuffixForNestedItem(resourceUri)
    return regex.find(sharedLinkResourceUriForRegex)?.groups?.get(1)?.value
            ?: throw NullPointerException("Resource uri is not correct: $resourceUri")
}

@JvmStatic
fun convertSharedLinkResourceUriToLinkUrl(url: String): String {
    // Removes every ":metadata/" occurrence, turning the metadata URI into the link URL.
    return url.replace(":metadata/", "")
}

@JvmStatic
fun dropSharedLinkSuffixForNestedItem(url: String) =
    url.substringBefore("folder/").substringBefore("file/")

@JvmStatic
fun sharedLinkResourceUriIsInRoot(resourceUri: String): Boolean {
    // True only for the prefix plus one alphanumeric id and a trailing slash, with nothing after
    // it.
    return "/restapi/public/v2/shareable_link/:metadata/[A-Za-z0-9]+/".toRegex().matches(resourceUri)
}

/**
 * Drops empty items and trims separators on both ends of each item before joining with '/'.
 * Example: ["/x/files/", "user1", ""] gives "/x/files/user1" with true and "x/files/user1" with
 * false. An empty list gives "".
 */
@JvmStatic
fun concatPath(pathComponents: List<String>, startWithPathSeparator: Boolean = false): String {
    return pathComponents
        .filter { it.isNotEmpty() }
        .fold("") { acc, item -> acc + "/" + trimStartingPathSeparator(trimEndingPathSeparator(item)) }
        .run { if (startWithPathSeparator) this else trimStartingPathSeparator(this) }
}

@JvmStatic
fun String.equalsIgnorePathSeparators(other: String) =
    trimEndingPathSeparator(trimStartingPathSeparator(this)) == trimEndingPathSeparator(trimStartingPathSeparator(other))

@JvmStatic
fun removeSharedWithMeComponentFromResourceUri(resourceUri: String): String {
    // Example: ".../s3/shared_with_me/file/o:x/p:a" becomes ".../s3/file/o:x/p:a".
    return if (resourceUri.contains("$SHARED_WITH_ME_COMPONENT/")) {
        resourceUri.substringBefore(SHARED_WITH_ME_COMPONENT) +
            resourceUri.substringAfter("$SHARED_WITH_ME_COMPONENT/")
    } else {
        resourceUri
    }
}

@JvmStatic
fun getCorrectPathForUiForFolder(folder: FileInfo): String {
    val mountPoint = folder.ownerInfo?.mountPoint
    val owner = extractOwnerFromResourceUri(folder.resourceUri)
    val storageType = extractStorageTypeFromResourceUri(folder.resourceUri)
    // For mounted folders other than the mount root, the mount's storage path is swapped for its
    // mount path. The !! assumes a mounted folder always has ownerInfo.mountPoint.
    val path = if (folder.flags?.isMounted == true &&
        !folder.isMountedRoot()
    ) {
        folder.storagePrefix.replaceFirst(mountPoint!!.path, mountPoint.mountPath)
    } else {
        folder.storagePrefix
    }

    return concatPath(listOf(owner, storageType, path))
}

@JvmStatic
fun getCorrectPathForUiForAsset(asset: FileAsset, isDirectory: Boolean): String {
    val mountPoint = asset.ownerInfo?.mountPoint
    val owner = extractOwnerFromResourceUri(asset.resourceUri)
    val storageType = extractStorageTypeFromResourceUri(asset.resourceUri)
    // Directories keep their prefix, while files use their parent folder. Without a mount point,
    // the OrEmpty variant is used for that parent.
    val path = if (mountPoint == null) {
        val prefix = asset.prefix
        if (isDirectory) prefix else removeLastPathComponentOrEmpty(prefix)
    } else {
        val prefix = asset.prefix.replaceFirst(mountPoint.path, mountPoint.mountPath)
        if (isDirectory) prefix else removeLastPathComponent(prefix)
    }

    return concatPath(listOf(owner, storageType, path))
}

@JvmStatic
fun getPathToLoadFromBreadcrumbNavigation(
    index: Int,
    uiPath: String,
    currentPath: String
): String {
    val pathComponentsUI = currentPath.split("/")
    if (pathComponentsUI.isEmpty()) return concatPath(emptyList()) // root

    // Walks currentPath from the end, dropping components while they match the trailing
    // components of uiPath and the remaining uiPath still has more than [index] components.
    var remainingUiPath = uiPath
    // Example: index 1, uiPath "u/s3/docs/x", currentPath "s3/docs/x". "x" and "docs" match while
    // the rest still has more than 1 component. At "s3" the rest is "u", which has 1 component, so
    // the result is "s3". On a mismatch, the path is kept up to and including that component.
    val backwardHelper = pathComponentsUI.listIterator(pathComponentsUI.size)
    while (backwardHelper.hasPrevious()) {
        val previousPathComponentUI = backwardHelper.previous()
        val componentToCompare = getLastPathComponent(remainingUiPath)
        remainingUiPath = trimEndingPathSeparator(remainingUiPath.substringBeforeLast(componentToCompare))
        if (previousPathComponentUI != componentToCompare || remainingUiPath.split("/").size <= index) {
            return concatPath(pathComponentsUI.take(backwardHelper.nextIndex() + 1))
        }
    }

    return concatPath(emptyList()) // root
}

@JvmStatic
fun isRootStoragePrefix(storagePrefix: String): Boolean {
    // Compares against the current user's four root prefixes, ignoring leading and trailing
    // separators.
    return rootS3Prefix().equalsIgnorePathSeparators(storagePrefix) ||
            rootDropBoxPrefix().equalsIgnorePathSeparators(storagePrefix) ||
            rootGoogleDrivePrefix().equalsIgnorePathSeparators(storagePrefix) ||
            rootSharedWithMePrefix().equalsIgnorePathSeparators(storagePrefix)
}

@JvmStatic
fun isShared(localPath: String): Boolean {
    val userSharedDirectoryString = userSharedDirectory()
    val internalUserSharedDirectoryString = "${internalUserDirectory()}/$SHARED"
    val queueUserSharedDirectoryString = "${queueUserDirectory()}/$SHARED"

    // Case-sensitive tests for the shared folder in the user, internal and queue trees.
    return localPath.startsWith(userSharedDirectoryString, false) ||
            localPath.startsWith(internalUserSharedDirectoryString, false) ||
            localPath.startsWith(queueUserSharedDirectoryString, false)
}


/**
 * A case-sensitive prefix test against the session user's links directory.
 */
@JvmStatic
fun isLocalPathForLink(localPath: String) = localPath.startsWith(Session.requireUser().userLinksDirectory, false)

@JvmStatic
fun getPathCorrectCase(path: String): String {
    if (isShared(path)) {
        // Shared paths contain the owner's login, so their case is kept.
        return path
    }
    // Non-shared paths are lowercased entirely, root directories included.
    return path.lowercase()
}

@JvmStatic
fun addMountParamToSharedFolderUri(folderUri: String): String {
    // Example: ".../shared_with_me/folder/o:o1/p:docs/" becomes
    // ".../shared_with_me/:mount/o:o1/p:docs/".
    return folderUri.substringBefore("/folder/") + "/:mount/" + folderUri.substringAfter("folder/")
}

/**
 * Read from the session on every access, so it always reflects the current user.
 */
private val login: String
    get() = Session.requireUser().login
}
