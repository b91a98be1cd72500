/*
 * Drives a camera screen that collects photos for a photogrammetry job, then uploads them and
 * submits the job. Capture-button touches become burst-mode actions. ImageCaptureCoordinator turns
 * them into single or burst captures, and each capture calls takePicture. After each capture,
 * onPostPictureTaken saves the image and records its canonical path in takenPictures.
 * onDonePressed checks the photo count and starts the upload through UploadDispatcher. When the
 * upload completes, onUploadCompletedAction runs, and startPhotogrammetryJob later hands the paths
 * to JobsManager, whose listener callbacks report the outcome back to the view.
 */
package net.bririvex.nomad.camera

import android.content.Context
import android.content.res.Configuration
import android.hardware.Camera
import android.os.Bundle
import io.reactivex.disposables.CompositeDisposable
import net.bririvex.genericutils.extractOwnerFromResourceUri
import net.bririvex.genericutils.extractPathFromResourceUri
import net.bririvex.genericutils.extractStorageTypeFromResourceUri
import net.bririvex.nomad.data.jobs.JobsManager
import net.bririvex.nomad.data.metrics.MetricsEventHandler
import net.bririvex.nomad.upload.UploadDispatcher
import net.bririvex.utils.FileType
import net.bririvex.utils.LocalPathParser
import net.bririvex.utils.NomadConstants.MAX_PHOTOGRAMMETRY_IMAGES
import net.bririvex.utils.NomadConstants.MIN_PHOTOGRAMMETRY_IMAGES
import net.bririvex.utils.NomadLogger

private const val LOGTAG = "PhotogramPres"

class PhotogrammetryPresenter(val view: CameraContracts.PhotogrammetryContract.View, destinationFolderResourceUri: String)
    : BaseCameraPresenter(view, destinationFolderResourceUri), JobsManager.IJobsEventsListener, CameraContracts.PhotogrammetryContract.Presenter {

    /**
     * Canonical paths of saved pictures in capture order. Duplicates are possible, so readers take
     * distinct() before counting or submitting.
     */
    private val takenPictures: MutableList<String> = mutableListOf()
    private val imageCaptureCoordinator: ImageCaptureCoordinator by lazy { ImageCaptureCoordinator() }
    private val disposables = CompositeDisposable()
    /**
     * The view is cast to Context here, so building the presenter throws a ClassCastException if
     * the view is not a Context.
     */
    private val uploadsDispatcher = UploadDispatcher(view as Context)
    private val jobsManager = JobsManager()
    /**
     * Runs when the upload stream completes. It does nothing until startUpload sets it, and
     * dontStartJobAfterUpload swaps it for a log-only action.
     */
    private var onUploadCompletedAction: () -> Unit = {}

    override fun subscribe() {
        super.subscribe()

        // share() lets both coordinator streams below read one upstream subscription to the button
        // events. IGNORED actions are dropped before either stream sees them.
        val captureEvents = view.captureButtonEvents().share().map(::touchEventsToBurstModeActions)
                .filter { it != BurstModeAction.IGNORED }

        disposables.addAll(
                imageCaptureCoordinator.singlePictureUiEvents(captureEvents).subscribe {
                    takePicture()
                },

                imageCaptureCoordinator.burstModeUiEvents(captureEvents) { takePicture() }
                        .subscribe(
                                { progressState -> view.showCircularProgress(progressState) },
                                { t: Throwable -> t.printStackTrace() }
                        )
        )
    }

    override fun unsubscribe() {
        // The upload dispatcher is stopped only in portrait orientation; in any other orientation
        // it keeps running past unsubscribe.
        if (view.getOrientation() == Configuration.ORIENTATION_PORTRAIT)
            uploadsDispatcher.stop()
        // clear() disposes the subscriptions but leaves the container usable, so a later subscribe
        // can add new ones.
        disposables.clear()
        jobsManager.unsubscribe()
        super.unsubscribe()
    }

    override fun onJobsSubmissionCompleted(jobType: JobsManager.JobType, jobsCount: Int) {
        view.showJobSubmittedToast(jobsCount)
        view.finishActivity()
    }

    override fun onJobsSubmissionFailed(failedJobsNames: List<String>) {
        view.showJobFailedDialog(failedJobsNames)
    }

    override fun onJobsSubmissionUnexpectedError(jobType: JobsManager.JobType, message: String) {
        view.showUnexpectedErrorSnackbar()
    }

    override fun pauseCameraPreview() {
        camera.stopPreview()
    }

    override fun resumeCameraPreview() {
        camera.startPreview()
    }

    override fun setupCameraInstance() {
        super.setupCameraInstance()
        // The parameters are read, changed and assigned back, because the legacy Camera API
        // applies a change only when the parameters object is set again.
        camera.parameters = camera.parameters.apply {
            focusMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE
        }
    }

    override fun startPhotogrammetryJob(outputFolderPrefix: String, args: Bundle) {
        resumeCameraPreview()
        val storageType = extractStorageTypeFromResourceUri(fDestinationFolderResourceUri)
        // The list is copied before cleanup clears takenPictures. Each path is reduced to the
        // second element of its LocalPathParser storage components.
        val paths = takenPictures.toList().distinct()
                .map { LocalPathParser(it, FileType.DEFAULT).storageComponents.second }

        val owner = extractOwnerFromResourceUri(fDestinationFolderResourceUri)

        // The listener is registered before the job starts, so the submission callbacks reach this
        // presenter.
        jobsManager.subscribe(this)
        jobsManager.startPhotogrammetryJob(paths, storageType, outputFolderPrefix, false, owner, null)
        cleanup()
    }
    override fun resetPhotogrammetry() {
        cleanup()
        resumeCameraPreview()
    }

    override fun dontStartJobAfterUpload() {
        cleanup()
        // This must run after startUpload, which sets its own action. A completed upload then only
        // logs and no start-job dialog appears.
        onUploadCompletedAction = { NomadLogger.logDebug(LOGTAG, "Files uploaded but job won't be started!") }
    }

    override fun onPostPictureTaken(args: Bundle?) {
        MetricsEventHandler.trackUserActionPhotosTo3D("photos_to_3d_picture_taken")

        // The legacy Camera API stops the preview after a capture, so it is restarted here.
        camera.stopPreview()
        camera.startPreview()

        // The picture is saved only when args carries a pictureUri. Null args or a missing key
        // skip the save, but the metric is still tracked.
        args?.getString("pictureUri")?.let {
            val picturePath = preparePictureForSave(it)
            savePictureForPhotogrammetry(picturePath)
        }
    }

    override fun onTakingPictureDone() {
        imageCaptureCoordinator.onPictureTaken()
    }

    override fun onDonePressed() {
        val pictures = takenPictures.toList().distinct()
        // The range is inclusive at both ends and counts distinct paths, so a repeated path does
        // not count toward the limits.
        if (pictures.size in (MIN_PHOTOGRAMMETRY_IMAGES..MAX_PHOTOGRAMMETRY_IMAGES)) {
            startUpload(pictures)
            view.showUploadingDialog(pictures.size)
        } else {
            view.showInvalidPhotogrammetryJobDialog()
        }
    }

    private fun executeOnUploadCompletedAction() = onUploadCompletedAction.invoke()

    private fun startUpload(pictures: List<String>) {
        // The lambda captures this pictures list, so the start-job dialog shows the uploaded count
        // even if takenPictures changes afterwards.
        onUploadCompletedAction = {
            view.closeUploadingDialog()
            val path = extractPathFromResourceUri(fDestinationFolderResourceUri)
            view.showStartJobDialog(path, pictures.size)
        }
        val owner = extractOwnerFromResourceUri(fDestinationFolderResourceUri)
        // Each progress pair goes to the view as-is. On error the dialog closes and a snackbar
        // shows. On completion the action is read at that moment, so a replacement made during the
        // upload takes effect.
        uploadsDispatcher.startUploads(owner, pictures)
                .subscribe(
                        { progress -> view.updateUploadProgress(progress.first, progress.second) },
                        { throwable ->
                            throwable.printStackTrace()
                            view.closeUploadingDialog()
                            view.showUnexpectedErrorSnackbar()
                        },
                        { executeOnUploadCompletedAction() }
                )
    }

    /**
     * Returns the live mutable list through a read-only type, not a copy.
     */
    override fun getPicturesTaken(): List<String> = takenPictures

    override fun setPicturesTaken(pictures: List<String>) {
        // Contents are replaced by clear then addAll. Passing the list returned by
        // getPicturesTaken would empty it first and leave it empty.
        takenPictures.clear()
        takenPictures.addAll(pictures)
    }

    private fun preparePictureForSave(pictureUri: String): String {
        // Stores the URI in the base presenter's state before composeImageName builds the file
        // name.
        setPicturePath(pictureUri)
        return composeImageName()
    }

    private fun savePictureForPhotogrammetry(fileName: String): Boolean {
        // The path is recorded before the copy to the user folder, so it stays in takenPictures
        // even if savePictureToUserFolder returns false.
        val pictureFile = createFileWithName(fileName)
        markPictureAsUnuploaded(pictureFile)
        takenPictures.add(pictureFile.canonicalPath)

        return savePictureToUserFolder(view.getContentResolver(), pictureFile)
    }

    private fun cleanup() {
        takenPictures.clear()
        // The badge is reset to 0 to match the emptied list.
        view.setBadgeValue(0)
    }
}
