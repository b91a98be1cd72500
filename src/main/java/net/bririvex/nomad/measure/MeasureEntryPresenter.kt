/*
 * A ViewModel presenter for the measurement file list that keeps the current folder in viewState,
 * lists and sorts its files, and deletes files together with their thumbnails. Job submission and
 * PDF export take two steps: a click stores chosenFile and asks the view to open a folder chooser,
 * then the view's callback with the chosen resource URI reads chosenFile and starts the work.
 * subscribe and unsubscribe start and pause the notification stream and register this presenter
 * with JobsManager, whose callbacks show toasts. view is lateinit, so it must be assigned before
 * any method that uses it.
 */
package net.bririvex.nomad.measure

import android.graphics.Bitmap
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import hu.akarnokd.rxjava.interop.RxJavaInterop
import io.reactivex.Observable
import io.reactivex.Single
import java.io.File
import net.bririvex.genericutils.createDirectoryIfNeeded
import net.bririvex.genericutils.extractOwnerFromResourceUri
import net.bririvex.genericutils.extractPathFromResourceUri
import net.bririvex.genericutils.extractStorageTypeFromResourceUri
import net.bririvex.measuring.composeNewFileName
import net.bririvex.measuring.getOutputLocation
import net.bririvex.nomad.data.jobs.JobsManager
import net.bririvex.nomad.data.metrics.MetricsEventHandler
import net.bririvex.nomad.jobs.getJobObservable
import net.bririvex.nomad.measure.export.drawInPdf
import net.bririvex.nomad.measure.export.importBitmapInFile
import net.bririvex.nomad.notifications.NotificationStream
import net.bririvex.nomad.session.Session
import net.bririvex.utils.Paths

class MeasureEntryPresenter: ViewModel(), MeasureEntryContract.Presenter {

    override lateinit var view: MeasureEntryContract.View
    /**
     * Starts with a default ViewState, so copy in setNewFolder has an object to work on.
     */
    override val viewState = MutableLiveData<ViewState>().apply { value = ViewState() }

    private val currentFolder get() = viewState.value?.currentFolder
    private val jobsManager: JobsManager by lazy { JobsManager() }
    /**
     * Holds the file between the click that opens a folder chooser and the callback that brings
     * the chosen destination; null means nothing is pending.
     */
    private var chosenFile: File? = null

    override fun setNewFolder(newFolder: String) {
        viewState.value = viewState.value?.copy(currentFolder = newFolder)
    }

    override fun isMainFolder(): Boolean {
        return currentFolder == Session.requireUser().userMeasurementsDirectory
    }

    override fun getSortedFilesInCurrentFolder(): List<File> {
        // Keeps directories and names ending in json; a folder whose listing returns null gives an
        // empty list.
        return File(currentFolder).listFiles()
            ?.filter { it.name.endsWith("json") || it.isDirectory }
            ?.sortedWith(Comparator { file1, file2 -> compareFiles(file1, file2) })
            ?: emptyList()
    }

    /**
     * A folder holding nothing, or only .nomedia, counts as empty, and so does one whose listing
     * returns null.
     */
    override fun isCurrentFolderEmpty(): Boolean  =
        File(currentFolder).listFiles()
            ?.all { it.name == ".nomedia" } ?: true

    override fun onDeleteFileClicked(fileIndex: Int, file: File) {
        view.showDeleteConfirmationDialog(fileIndex, file)
    }

    override fun onSubmitJobClicked(file: File) {
        val isChooserNeeded = when {
            // A directory with no entries, or one whose listing fails, gets the empty-project
            // dialog instead of the chooser; plain files always go to the chooser.
            file.isDirectory -> file.listFiles()?.isNotEmpty() == true
            else -> true
        }
        if (isChooserNeeded) {
            chosenFile = file
            view.startFolderChooserForVwx()
        } else {
            view.showEmptyProjectDialog()
        }
    }

    override fun deleteFile(fileIndex: Int, file: File) {
        // Directories are removed with all their contents; a plain file also loses its sibling jpg
        // thumbnail.
        if (file.isDirectory) {
            file.deleteRecursively()
        } else {
            file.delete()
            deleteThumbnail(file)
        }
        view.refreshListAnimated(fileIndex)
    }

    override fun startMeasureJobForFile(selectedFolderResourceUri: String) {
        // Does nothing when no file is pending, and chosenFile is cleared afterwards in every
        // case, so a repeated callback cannot submit the same file again.
        chosenFile?.let {
            val storageType = extractStorageTypeFromResourceUri(selectedFolderResourceUri)
            val owner = extractOwnerFromResourceUri(selectedFolderResourceUri)
            // The relative output path is derived from both the path inside the URI and the
            // measurement file.
            val relativeOutputPath = getOutputLocation(extractPathFromResourceUri(selectedFolderResourceUri), it)
            jobsManager.startMeasureJob(it, storageType, relativeOutputPath, owner)
            MetricsEventHandler.trackUserActionMeasure("measure_cloud_job_started")
        }
        chosenFile = null
    }

    override fun onExportToPdfClicked(file: File) {
        chosenFile = file
        view.startFolderChooserForPdf()
    }

    override fun startPdfExportForFile(selectedFolderResourceUri: String) {
        chosenFile?.let {
            // The output name is built from the measurement's path with a pdf extension and is
            // also shown in the success toast.
            val newFileName = composeNewFileName(it.path, "pdf")
            exportMeasurementAsPdf(newFileName, it.path, selectedFolderResourceUri)
                    .subscribe(
                        { view.showFileSavedToast(newFileName) },
                        { view.showFileSaveFailed() }
                    )
            // Recorded as soon as the export is subscribed, before the result is known.
            MetricsEventHandler.trackUserActionMeasure("measure_pdf_generated")
        }
    }

    override fun subscribe() {
        NotificationStream.getInstance().start()
        jobsManager.subscribe(this)
    }

    override fun unsubscribe() {
        NotificationStream.getInstance().pause()
        jobsManager.unsubscribe()
    }

    //from JobsManager

    override fun onJobsSubmissionCompleted(
        jobType: JobsManager.JobType,
        jobsCount: Int) {
        view.showJobSubmittedToast()
    }

    override fun onJobsSubmissionFailed(failedJobsNames: List<String>) {
        view.showJobErrorToast()
    }

    override fun onJobsSubmissionUnexpectedError(jobType: JobsManager.JobType, errorMessage: String) {
        view.showJobErrorToast()
    }

    override fun exportMeasurementAsPhoto(
        fileName: String,
        bitmap: Bitmap,
        selectedFolderResourceUri: String
    ): Single<Unit> {
        val outputLocation = composeFullOutputLocation(selectedFolderResourceUri)
        // The output directory is resolved and created when this method is called, but the bitmap
        // is written only when the Single is subscribed.
        return Single.fromCallable {
            importBitmapInFile(fileName, bitmap, outputLocation)
        }
    }

    override fun exportMeasurementAsPdf(
        fileName: String,
        measurementPath: String,
        selectedFolderResourceUri: String
    ): Single<Unit> {
        val outputLocation = composeFullOutputLocation(selectedFolderResourceUri)
        // Same split as the photo export: the folder is prepared eagerly and the PDF is drawn
        // lazily on subscription.
        return Single.fromCallable {
            drawInPdf(fileName, measurementPath, outputLocation)
        }
    }

    /**
     * Converts the RxJava 1 job observable to RxJava 2 and maps every emission to 1, so
     * subscribers see only how many emissions arrive, not the job's payload.
     */
    override fun exportMeasurementAsVwx(
        file: File,
        selectedFolderResourceUri: String
    ): Observable<Int> =
        RxJavaInterop.toV2Observable(
        getJobObservable(
            file,
            extractStorageTypeFromResourceUri(selectedFolderResourceUri),
            getOutputLocation(extractPathFromResourceUri(selectedFolderResourceUri), file),
            extractOwnerFromResourceUri(selectedFolderResourceUri)
        ).map { 1 })

    //private

    private fun deleteThumbnail(file: File) {
        // For example, /a/m1.json maps to /a/m1.jpg.
        val thumbnailPath = "${file.parent}/${file.nameWithoutExtension}.jpg"
        File(thumbnailPath).delete()
    }

    private fun compareFiles(file1: File, file2: File): Int =
        when {
            // Directories have priority 1 and files 0, so a directory against a file gives 0 - 1 =
            // -1 and comes first. Within one kind, shorter names come first, then case-insensitive
            // order, so b9 sorts before a10.
            priorityForFile(file1) != priorityForFile(file2) -> priorityForFile(file2) - priorityForFile(file1)
            file1.name.length > file2.name.length -> 1
            file1.name.length < file2.name.length -> -1
            else -> String.CASE_INSENSITIVE_ORDER.compare(file1.name, file2.name)
        }

    private fun priorityForFile(firstFile: File): Int {
        return if (firstFile.isDirectory) 1 else 0
    }

    private fun composeFullOutputLocation(selectedFolderResourceUri: String): String {
        // The directory is created if needed so that the later file write has a folder to go into.
        val outputLocation = Paths.composeLocalFilePath(selectedFolderResourceUri)
        createDirectoryIfNeeded(File(outputLocation))
        return outputLocation
    }
}
