
/*
 * Turns a file entry and its local path into an Intent that opens the file in an in-app viewer or
 * an outside app. Callers first classify the file with composeIntentDataForFileInfo or
 * composeIntentDataForAsset, which return a FileViewIntentData subtype. They then pass that to
 * getIntentForData, which logs a metrics event and hands off to the matching composer. Each
 * composer returns a Maybe<Intent>. The 3D viewer paths look up their activity class by name and
 * fall back to the generic previewer chooser when that class is missing. The AR path also writes
 * shared ResourceProvider settings before it returns its intent.
 */
package net.bririvex.nomad.filelist

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.net.Uri
import android.webkit.MimeTypeMap

import androidx.core.content.FileProvider

import io.reactivex.Maybe
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.io.File
import java.net.URLConnection

import net.bririvex.ar.SceneformActivity
import net.bririvex.ar.bridge.ResourceProvider
import net.bririvex.nomad.R
import net.bririvex.nomad.data.FileInfo
import net.bririvex.nomad.data.FileManager
import net.bririvex.nomad.data.api.retrofit.models.FileAsset
import net.bririvex.nomad.data.metrics.MetricsEventHandler
import net.bririvex.nomad.pdfviewer.PdfViewerActivity
import net.bririvex.nomad.session.Session
import net.bririvex.nomad.vr.PanoramaVrActivity
import net.bririvex.nomad.vr.isLocalFilePanorama
import net.bririvex.utils.FileInfoUtils
import net.bririvex.utils.FileUtils
import net.bririvex.utils.NomadLogger
import net.bririvex.utils.Paths
import net.bririvex.utils.extensions.toFileInfo

object FileActionIntentComposer {

/**
 * Converts the asset to a FileInfo and classifies it the same way as a local entry, so editing
 * stays allowed by the default.
 */
@JvmStatic
fun composeIntentDataForAsset(
    fileAsset: FileAsset,
    localFilePath: String
): FileViewIntentData {
    val fileInfo = fileAsset.toFileInfo()
    return composeIntentDataForFileInfo(fileInfo, localFilePath)
}

/**
 * Picks the composer from the runtime subtype and records one event name per viewer before
 * composing. The AR branch logs no event here; it wires the AR metrics hooks inside
 * composeArFileIntent instead.
 */
@JvmStatic
fun getIntentForData(fileViewIntentData: FileViewIntentData, context: Context): Maybe<Intent> {
    return when (fileViewIntentData) {
        is PdfFileViewIntentData -> {
            MetricsEventHandler.trackUserActionFileList("document_opened_in_pdf_viewer")
            composeIntentForPdfFileInfo(fileViewIntentData, context)
        }
        is VwgFileViewIntentData -> {
            MetricsEventHandler.trackUserActionFileList("document_opened_in_vgm")
            composeIntentForVwgFileInfo(fileViewIntentData, context)
        }
        is VgxFileViewIntentData -> {
            MetricsEventHandler.trackUserActionFileList("document_opened_in_vgx")
            composeIntentForVgxFileInfo(fileViewIntentData, context)
        }

        is PanoramaFileViewIntentData -> {
            MetricsEventHandler.trackUserActionFileList("document_opened_in_panorama_viewer")
            composePanoramaFileIntent(fileViewIntentData, context)
        }
        is ArFileViewIntentData -> composeArFileIntent(fileViewIntentData, context)
        is NonPdfFileViewIntentData -> {
            MetricsEventHandler.trackUserActionFileList("document_opened_in_previewer")
            composeIntentForNonPdfFileInfo(fileViewIntentData, context)
        }
    }
}

/**
 * The local path is used for the panorama check and is stored in every result except the PDF one,
 * which carries the FileInfo itself. A file named "scan.SFB" matches AR only if no earlier branch
 * claimed it.
 */
@JvmStatic
fun composeIntentDataForFileInfo(
    fileInfo: FileInfo,
    localFilePath: String,
    isEditingAllowed: Boolean = true
): FileViewIntentData {
    // Order matters: name-based types (PDF, Bririvex, VGX) win before the panorama check on the
    // local file, and the ".sfb" test is case-insensitive and comes after it.
    return if (FileInfoUtils.getFileTypeFromName(fileInfo.name) == FileInfo.FILETYPE.PDF) {
        PdfFileViewIntentData(fileInfo, isEditingAllowed)
    } else if (FileInfoUtils.getFileTypeFromName(fileInfo.name) == FileInfo.FILETYPE.BRIRIVEX) {
        VwgFileViewIntentData(fileInfo.name, localFilePath)
    } else if (FileInfoUtils.getFileTypeFromName(fileInfo.name) == FileInfo.FILETYPE.VW_VGX) {
        VgxFileViewIntentData(fileInfo.name, localFilePath, VgxFileViewerType.VGM)
    } else if (isLocalFilePanorama(localFilePath)) {
        PanoramaFileViewIntentData(localFilePath)
    } else if (fileInfo.name.toLowerCase().endsWith(".sfb")) {
        ArFileViewIntentData(localFilePath)
    } else {
        NonPdfFileViewIntentData(fileInfo.name, localFilePath)
    }
}

/**
 * The PDF viewer gets the whole FileInfo and the editing flag as extras, and the Intent is emitted
 * immediately.
 */
private fun composeIntentForPdfFileInfo(
    intentData: PdfFileViewIntentData,
    context: Context
): Maybe<Intent> {
    return Maybe.just(
        Intent(
            context,
            PdfViewerActivity::class.java
        ).putExtra("fileInfo", intentData.fileInfo)
            .putExtra("pdfEditingAllowed", intentData.isEditingAllowed)
    )
}

/**
 * Tag used for the warning logged when a viewer library cannot be found.
 */
const val LOG_TAG = "FileListFragment"

private fun composeIntentForVwgFileInfo(
    intentData: VwgFileViewIntentData,
    context: Context
): Maybe<Intent> {
    // The viewer is resolved by its class name at runtime, so a build without it throws
    // ClassNotFoundException instead of failing to compile.
    val intent = try {
        Intent(
            context,
            Class.forName("net.bririvex.vgm.VGMViewerActivity")
        ).putExtra("vwg", intentData.localFilePath)
    } catch (e: ClassNotFoundException) {
        // Returns early with the previewer fallback, observed on the main thread like the normal
        // path.
        return onComposeIntentError(e, intentData.fileName, intentData.localFilePath, context)
            .observeOn(AndroidSchedulers.mainThread())
    }
    return composeIntentFor3dModelFile(
        intent,
        intentData.fileName,
        intentData.localFilePath,
        context
    )
}

/**
 * VGX data built by composeIntentDataForFileInfo always carries VGM. The AR case reuses the AR
 * composer with just the local path.
 */
private fun composeIntentForVgxFileInfo(
    intentData: VgxFileViewIntentData,
    context: Context
): Maybe<Intent> {
    return when (intentData.viewer) {
        VgxFileViewerType.AR -> composeArFileIntent(
            ArFileViewIntentData(intentData.localFilePath),
            context
        )

        VgxFileViewerType.VGM -> {
            // The viewer is given a temporary copy when the copy succeeds. A null result means the
            // original path is opened instead.
            val tempFilePath = FileUtils.copyToTempDir(intentData.localFilePath)
            val fileToOpen = tempFilePath ?: intentData.localFilePath
            val intent = try {
                Intent(
                    context,
                    Class.forName("net.bririvex.vgm.VGMViewerActivity")
                ).putExtra("vwg", fileToOpen)
            } catch (e: ClassNotFoundException) {
                // The fallback previewer is given the original local path, not the temporary copy.
                return onComposeIntentError(e, intentData.fileName, intentData.localFilePath, context)
                    .observeOn(AndroidSchedulers.mainThread())
            }

            composeIntentFor3dModelFile(
                intent, intentData.fileName, intentData.localFilePath, context
            )
        }
    }
}

/**
 * Wraps the prepared Intent in a Maybe created on the io scheduler. Any error is routed through
 * onComposeIntentError, and the result is delivered on the main thread.
 */
private fun composeIntentFor3dModelFile(
    intent: Intent,
    fileName: String,
    localFilePath: String,
    context: Context
) = Maybe.fromCallable { intent }
    .subscribeOn(Schedulers.io())
    .onErrorResumeNext { throwable: Throwable ->
        onComposeIntentError(throwable, fileName, localFilePath, context)
    }
    .observeOn(AndroidSchedulers.mainThread())

/**
 * Only a missing class is recovered, by building the generic previewer chooser. Every other error
 * is passed on unchanged to the subscriber.
 */
private fun onComposeIntentError(
    throwable: Throwable,
    fileName: String,
    localFilePath: String,
    context: Context
): Maybe<Intent> {
    return if (throwable is ClassNotFoundException) {
        NomadLogger.logWarning(
            LOG_TAG,
            "composeIntentFor3dModelFileInfo, library not linked"
        )
        composeIntentForNonPdfFileInfo(
            NonPdfFileViewIntentData(fileName, localFilePath),
            context
        )
    } else {
        Maybe.error(throwable)
    }
}

/**
 * Passes the local path as the "filePath" extra with ACTION_VIEW to the panorama activity.
 */
private fun composePanoramaFileIntent(
    intentData: PanoramaFileViewIntentData, context: Context
): Maybe<Intent> {
    return Maybe.just(
        Intent(
            context,
            PanoramaVrActivity::class.java
        )
            .setAction(Intent.ACTION_VIEW)
            .putExtra("filePath", intentData.localFilePath)
    )
}

/**
 * Configures the process-wide ResourceProvider as a side effect of composing. Its fields therefore
 * hold the values for the most recently composed AR file.
 */
private fun composeArFileIntent(
    intentData: ArFileViewIntentData,
    context: Context
): Maybe<Intent> {
    ResourceProvider.homeDirectory = Paths.userS3Directory()
    // A model counts as shared when its path lies under the user's shared directory, judged by a
    // plain prefix test.
    ResourceProvider.isSharedModel = intentData.localFilePath.startsWith(Paths.userSharedDirectory())
    // Recording is on only for non-guest sessions and for paths that are not local link paths.
    ResourceProvider.isRecordingEnabled = (
        Session.type != Session.Type.GUEST
                && !Paths.isLocalPathForLink(intentData.localFilePath)
    )
    val fileManager = FileManager.getInstance()
    // Uploads made from the AR viewer are queued through the FileManager singleton's
    // pending-upload list.
    ResourceProvider.uploadAction = fileManager::addToLocalFilesPendingUpload
    val arMetricsProvider = ResourceProvider.arMetricsProvider
    arMetricsProvider.trackUserActionAr = {
        MetricsEventHandler.trackUserActionAr(it)
    }
    arMetricsProvider.openOtherTag = "ar_file_open_other"
    arMetricsProvider.openVgxTag = "ar_file_open_vgx"
    arMetricsProvider.screenshotTakenTag = "ar_viewer_screenshot_taken"
    arMetricsProvider.modelPlacedTag = "ar_viewer_model_placed"
    return Maybe.just(
        Intent(
            context, SceneformActivity::class.java
        ).putExtra("filePath", intentData.localFilePath)
    )
}

/**
 * Builds an ACTION_VIEW intent on a content URI, grants URI access to every activity that can
 * handle it, and wraps it in a chooser with no title.
 */
private fun composeIntentForNonPdfFileInfo(
    intentData: NonPdfFileViewIntentData,
    context: Context
): Maybe<Intent> {
    val mimeType = composeMimeType(intentData.fileName)

    val file = File(intentData.localFilePath)
    // FileProvider throws IllegalArgumentException if the authority is not one it serves or the
    // file is outside its configured paths.
    val uri = FileProvider.getUriForFile(context, getFileProviderAuthority(context), file)
    val intentForUrl = composeIntentForUrl(uri, mimeType)
    // MATCH_DEFAULT_ONLY limits the grant list to activities that accept the default category,
    // which is what the chooser offers.
    val resInfoList = context.packageManager.queryIntentActivities(
        intentForUrl,
        PackageManager.MATCH_DEFAULT_ONLY
    )

    setupPermissions(resInfoList, context, uri)

    return Maybe.just(Intent.createChooser(intentForUrl, null))
}

/**
 * The extension is whatever follows the last dot, so "plan.v2.pdf.txt" yields "txt" and "notes."
 * yields an empty string. If the extension map has no entry, the name-based guess is used, and the
 * result may still be null.
 */
private fun composeMimeType(fileName: String): String? {
    val extension = if (fileName.contains(".")) {
        fileName.substring(fileName.lastIndexOf(".") + 1, fileName.length)
    } else {
        null
    }
    // A null MIME type is passed on unchanged to setDataAndType.
    return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)
        ?: URLConnection.guessContentTypeFromName(fileName)
}

/**
 * Each resolved package receives both read and write access to this URI, one grant per
 * ResolveInfo, including duplicates.
 */
private fun setupPermissions(
    resInfoList: MutableList<ResolveInfo>,
    context: Context,
    uri: Uri
) {
    resInfoList.forEach {
        context.grantUriPermission(
            it.activityInfo.packageName,
            uri,
            Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION
        )
    }
}

/**
 * setFlags replaces all flags set before it, so the flag set ends up holding only
 * FLAG_ACTIVITY_NEW_TASK. Read and write access therefore depends on the explicit grants in
 * setupPermissions.
 */
private fun composeIntentForUrl(uri: Uri, mimeType: String?) =
    Intent(Intent.ACTION_VIEW)
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        .setDataAndType(uri, mimeType)

/**
 * The authority is the app package name followed by the fileprovider string resource. It has to
 * equal an authority that a FileProvider is declared with.
 */
private fun getFileProviderAuthority(context: Context) =
    context.packageName + context.getString(R.string.fileprovider)
}
