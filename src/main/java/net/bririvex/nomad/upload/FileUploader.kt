/*
 * Uploads a local file and each of its related files to the server, then patches the main asset
 * with the related files' resource URIs, fetches its latest version and clears local queue state.
 * A missing file is only marked as uploaded, and nothing is emitted. A queued thumbnail, if one
 * exists, first replaces the IMAGE entry in the related files. The patch starts only after every
 * upload has emitted. Cleanup then runs on each latest version that is emitted.
 */
package net.bririvex.nomad.upload

import android.content.Context
import com.google.gson.JsonElement
import hu.akarnokd.rxjava.interop.RxJavaInterop
import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import java.io.File
import javax.inject.Inject
import net.bririvex.nomad.data.FileInfo
import net.bririvex.nomad.data.Repository
import net.bririvex.nomad.data.api.APIClientFactory
import net.bririvex.nomad.data.api.retrofit.models.FileAsset
import net.bririvex.nomad.data.api.retrofit.models.RelatedPatch
import net.bririvex.nomad.data.component.injectDependencies
import net.bririvex.nomad.data.fileinfo.FileInfoFactory
import net.bririvex.nomad.database.LocalFilesDataSource
import net.bririvex.utils.FileUtils
import net.bririvex.utils.Paths
import net.bririvex.utils.FileInfoExtensions.toFileAsset
import net.bririvex.utils.extensions.toFileInfo
import net.bririvex.utils.extensions.toRelatedFileInfo
import retrofit2.Response

class FileUploader(context: Context) {
    @Inject
    lateinit var localFilesDataSource: LocalFilesDataSource

    @Inject
    lateinit var repository: Repository

    init {
        // The two lateinit fields below are used by every method, and reading a lateinit field
        // before it is set throws UninitializedPropertyAccessException.
        injectDependencies(context, this)
    }

    /**
     * Will upload the file at 'localPath' and all of its related files
     *
     * Each file gets uploaded first, then is patched to notify the server to
     * associate the related files with the main parent file
     */
    fun uploadFile(localPath: String, login: String): Flowable<FileAsset> {

        val file = File(localPath)
        // The stream completes empty, so no patch, refetch or cleanup happens.
        if (!file.exists()) {
            localFilesDataSource.markFileAsUploaded(localPath, file.name)
            return Flowable.empty()
        }
        val fileInfo = repository.createFileInfoFromLocalFile(file, false)
        // This must come before the upload list is built, because that list is read from
        // relatedFiles, and the IMAGE entry swapped in here is what gets uploaded and patched.
        replaceOldThumbnailWithNew(fileInfo)

        val flowables = createListOfFlowables(fileInfo, login)


        // zip waits for one item from each upload, the main one plus one per related file. The
        // combined value is ignored and serves only as a trigger. An error in any upload ends the
        // chain before the patch and cleanup.
        return Flowable.zip(flowables) { true }
                .flatMap { patchFileFlowable(fileInfo) }
                .flatMap { repository.getLatestAssetVersion(fileInfo.resourceUri, fileInfo.isDirectory, forceUpdate = true, shouldRequestRelated = true).toFlowable(BackpressureStrategy.BUFFER) }
                .doOnNext { cleanup(fileInfo) }
    }

    private fun replaceOldThumbnailWithNew(fileInfo: FileInfo) {
        val intermediate = composeThumbnailAsset(fileInfo)
        intermediate?.let {
            // This builds a new map without IMAGE, so the put below adds the queued thumbnail in
            // place of any existing image entry.
            fileInfo.relatedFiles = relatedFilesWithoutThumbnail(fileInfo)
            // The queued thumbnail is sent, the file whose size the asset carries; the internal copy
            // of that name may since hold another picture (the file list's).
            fileInfo.relatedFiles[FileInfo.FILETYPE.IMAGE] = intermediate.asset.toRelatedFileInfo().apply { localFilePath = intermediate.localPath }
        }
    }

    private fun relatedFilesWithoutThumbnail(fileInfo: FileInfo) = HashMap(fileInfo.relatedFiles.filterKeys { it != FileInfo.FILETYPE.IMAGE })

    private fun composeThumbnailAsset(fileInfo: FileInfo): TempThumbnailAssetWrapper? {
        // A null path, or a path with no file behind it, gives null, and the related files then
        // stay untouched.
        val queueThumbPath = Paths.composeThumbnailQueuePath(fileInfo.localFilePath, fileInfo.name)
        return queueThumbPath?.let { thumbPath ->
            if (File(thumbPath).exists()) {
                TempThumbnailAssetWrapper(FileInfoFactory.createTempThumbnailFileAsset(thumbPath), thumbPath)
            } else null
        }
    }

    private fun cleanup(fileInfo: FileInfo) {
        // This removes the queued thumbnail only if it exists. Marking the file as uploaded is the
        // last step, after the merge for its folder prefix.
        deleteThumbnail(Paths.composeThumbnailQueuePath(fileInfo.localFilePath, fileInfo.name))
        deleteQueueDirectory()
        repository.mergeLocalAndServerFilesWithPrefix(fileInfo.folderPrefix)
        localFilesDataSource.markFileAsUploaded(fileInfo.localFilePath, fileInfo.name)
    }

    private fun deleteQueueDirectory() {
        val queueDir = Paths.queueUserDirectory().let { File(it) }
        if (queueDir.exists()) {
            FileUtils.deleteDirectory(queueDir, repository)
        }
    }

    /**
     * Returns the path only when the file existed before deletion, and null otherwise.
     */
    private fun deleteThumbnail(thumbnailPath: String?): String? {
        val path = thumbnailPath?.let {
            if (File(it).exists()) {
                it
            } else
                null
        }
        path?.let {
            File(path).delete()
        }
        return path
    }

    private fun patchFileFlowable(fileInfo: FileInfo): Flowable<Response<JsonElement>> {
        val relatedPatch = RelatedPatch()

        // After the thumbnail swap, this list holds the queued thumbnail's URI in place of the old
        // image's.
        relatedPatch.relatedFiles = fileInfo.relatedFiles.values.map { it.resourceUri }
        val originalSingle = APIClientFactory.getAPIClient().patchFile(relatedPatch, fileInfo.resourceUri)
        return RxJavaInterop.toV2Flowable(originalSingle)
    }

    private fun createListOfFlowables(fileInfo: FileInfo, login: String): List<Flowable<FileInfo>> {
        val list = mutableListOf<Flowable<FileInfo>>()
        list.add(getUploadObs(fileInfo, login))
        // Each related file is uploaded from its own localFilePath. For a swapped thumbnail, that
        // is the queue path.
        list.addAll(fileInfo.relatedFiles.values.map { relatedFileInfo -> getRelatedObs(relatedFileInfo.toFileAsset(false), relatedFileInfo.localFilePath, login) })
        return list
    }

    private fun getRelatedObs(fileAsset: FileAsset, localPath: String, login: String): Flowable<FileInfo> = RxJavaInterop.toV2Flowable(APIClientFactory.getAPIClient()
            .upload(fileAsset.size, fileAsset.storageType, localPath, fileAsset.prefix, login))
            .flatMap { repository.getLatestAssetVersion(fileAsset.resourceUri, false, forceUpdate = true, shouldRequestRelated = false).toFlowable(BackpressureStrategy.BUFFER) }
            .map { it.toFileInfo() }

    private fun getUploadObs(fileInfo: FileInfo, login: String): Flowable<FileInfo> = RxJavaInterop.toV2Flowable(APIClientFactory.getAPIClient()
            .upload(fileInfo.fileSize, fileInfo.storageType, fileInfo.localFilePath, fileInfo.storagePrefix, login))
            .flatMap { repository.getLatestAssetVersion(fileInfo.resourceUri, fileInfo.isDirectory, forceUpdate = true, shouldRequestRelated = true).toFlowable(BackpressureStrategy.BUFFER) }
            .map { it.toFileInfo() }
            .map { it.apply { localModDate = fileInfo.localModDate } }
            .doOnNext { localFilesDataSource.updateFile(Paths.getPathCorrectCase(it.localFilePath), it.name, it.serverModDate, it.localModDate!!, it.version) }
}
