package net.bririvex.nomad.filelist.presenter

import android.content.Context

import androidx.lifecycle.MutableLiveData

import java.io.File

import javax.inject.Inject

import net.bririvex.architecture.events.Event
import net.bririvex.nomad.data.api.retrofit.models.FileAsset
import net.bririvex.nomad.data.component.injectDependencies
import net.bririvex.nomad.database.LocalFilesDataSource
import net.bririvex.nomad.filelist.FileListContracts
import net.bririvex.nomad.session.Session
import net.bririvex.nomad.upload.Upload
import net.bririvex.utils.FileUtils
import net.bririvex.utils.Paths

/**
 * presenter for file uploads
 */
class FileListUploadController(context: Context) :
        Upload.OnFileUploadedListener,
        FileListContracts.FileListUploadContract.Presenter {

    @Inject lateinit var localFilesDataSource: LocalFilesDataSource

    val onFileUploadedEvent = MutableLiveData<Event<FileAsset>>()

    /**
     * Built in a property initializer, so it gets this listener before injectDependencies runs.
     * localFilesDataSource is not yet set while Upload is constructed.
     */
    var upload: Upload = Upload(context, this)

    init {
        injectDependencies(context, this)
    }

    override fun stopService() {
        upload.stopService()
    }

    /**
     * implementation of [Upload.OnFileUploadedListener]
     *
     * posts the uploaded file as an event
     */
    override fun onFileUploaded(fileAsset: FileAsset) {
        // LiveData.setValue must run on the main thread; callbacks from Upload need to arrive
        // there.
        onFileUploadedEvent.value = Event(fileAsset)
    }

    /**
     * cancels the pending uploads of unuploaded files and returns the remaining pairs
     */
    override fun handleUnuploadedOnDelete(pathToNamePairs: List<Pair<String, String>>): List<Pair<String, String>> {
        // The first list holds pairs the data source reports as unuploaded, which get cancelled.
        // With three pairs, one of them unuploaded, two are returned for the caller to delete.
        val (toCancel, toDelete) = pathToNamePairs
                .partition { item -> localFilesDataSource.isFileUnuploaded(item.first, item.second) }

        // cancel all pending uploads
        cancelPendingUploads(toCancel)

        return toDelete
    }

    override fun uploadPendingFiles(userName: String) {
        // upload the files that have changed so far, but only if there are unuploaded files
        if (!localFilesDataSource.getAllUnuploadedFilesForUser(userName).isEmpty()) {
            // The emptiness check is per user, but the upload covers every unuploaded file;
            // mapUsersToPaths assigns each one its owner.
            val allUnuploadedFilesList = FileUtils.getAllUnuploadedFiles(localFilesDataSource)

            // prepare the upload service
            upload.prepareService()

            // start uploading the unuploaded files, each paired with its owner
            upload.start(mapUsersToPaths(allUnuploadedFilesList))
        }
    }

    private fun cancelPendingUploads(pathToNamePairs: List<Pair<String, String>>) {
        pathToNamePairs.forEach { entry ->
            localFilesDataSource.markFileAsUploaded(entry.first, entry.second)
            upload.cancel(entry.first)
        }
    }

    private fun mapUsersToPaths(files: List<File>): List<Pair<String, String>> {
        // Pairs here are (user, path), the reverse orientation of the (path, name) pairs used
        // above.
        return files.map { file ->
            with (file.path) {
                // Case-sensitive prefix match. Files outside the shared directory are attributed
                // to the current session user.
                if (startsWith(Paths.userSharedDirectory(), false)) {
                    val user = Paths.parseOwnerFromSharedFilePath(this)
                    user to this
                } else {
                    Session.requireUser().login to this
                }
            }
        }
    }
}
