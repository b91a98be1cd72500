/*
 * Runs a camera screen that collects photos, uploads them and starts a 3D job in a destination
 * folder. In onCreate the activity builds a PhotogrammetryPresenter from a required intent extra,
 * then passes user actions (capture taps, the done button) to it. The presenter updates the screen
 * back through showCircularProgress, setBadgeValue and the dialog methods. The circular progress
 * and the photos-taken badge work together: progress mode locks the done and tour buttons, closing
 * unlocks them, and both refresh the badge from the presenter's picture list. Dialogs built with
 * VWDialogBuilder call back through interfaces this activity implements, and it forwards their
 * view creation to helper objects.
 */
package net.bririvex.nomad.camera

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.os.SystemClock
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import android.widget.ViewSwitcher
import androidx.constraintlayout.widget.ConstraintLayout
import at.grabner.circleprogress.CircleProgressView
import com.google.android.material.snackbar.Snackbar
import io.reactivex.Flowable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import java.lang.ref.WeakReference
import java.util.concurrent.TimeUnit
import net.bririvex.nomad.BaseWebActivity
import net.bririvex.nomad.R
import net.bririvex.nomad.data.PreferencesConstants
import net.bririvex.nomad.data.dialogs.PhotogrammetryFolderDialog
import net.bririvex.nomad.data.dialogs.PhotogrammetryInteractor
import net.bririvex.nomad.data.metrics.MetricsEventHandler
import net.bririvex.nomad.tour.PhotogrammetryTourActivity
import net.bririvex.utils.ActivityUtils
import net.bririvex.utils.MiscUtils
import net.bririvex.utils.ToastCreator
import net.bririvex.utils.reactive.ClickEvent
import net.bririvex.utils.reactive.clickEvents
import net.bririvex.vwdialogmanager.DialogUtils
import net.bririvex.vwdialogmanager.VWDialogBuilder
import net.bririvex.widget.dialog.DialogInterfaces
import net.bririvex.widgets.hideAnimated
import net.bririvex.widgets.showAnimated

class PhotogrammetryActivity : BaseCameraActivity(),
        CameraContracts.PhotogrammetryContract.View,
        DialogInterfaces.IPhotogrammetryScreenDialogs {

    /**
     * Exposes capture-button taps as a stream; forceReleasedEvent makes this button unclickable
     * when the activity pauses.
     */
    override fun captureButtonEvents(): Flowable<ClickEvent> = findViewById<ImageButton>(R.id.buttonCapture).clickEvents()
    override fun showPicturePreviewUI(switcher: ViewSwitcher, args: Bundle?) {
        //Photogrammetry does not show rendered picture, only camera is there
    }

    /**
     * Builds the upload progress dialog's view and receives counts from updateUploadProgress; it
     * is subscribed to this activity, held weakly, in onCreate.
     */
    private val photogrammetryProgressDialog = PhotogrammetryProgressDialog()
    /**
     * Set once in onCreate and passed to the presenter.
     */
    private lateinit var destinationFolderResourceUri: String
    /**
     * Created on first use by getPhotogrammetryFolderDialog and reused afterwards.
     */
    private var photogrammetryJobDialog: PhotogrammetryFolderDialog? = null
    /**
     * Nulled by clearPresenter, so every use here goes through a safe call except the cast in
     * getPresenter.
     */
    private var presenter: CameraContracts.PhotogrammetryContract.Presenter? = null
    /**
     * elapsedRealtime in milliseconds of the last accepted done tap, read by
     * multipleClicksDetected.
     */
    private var lastClickTime = 0L
    /**
     * Holds the count-down animation started by closeCircularProgress; it is disposed in onStop.
     */
    private var progressClosingDisposable: Disposable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_photogrammetry)

        // The !! makes the folder extra mandatory: starting the activity without it throws here.
        destinationFolderResourceUri = intent.extras?.getString(DESTINATION_FOLDER_RES_URI)!!
        presenter = PhotogrammetryPresenter(this, destinationFolderResourceUri).apply {
            onCreate(this@PhotogrammetryActivity)
        }
        // The WeakReference keeps the helper from holding the activity strongly.
        photogrammetryProgressDialog.subscribe(WeakReference(this))
    }

    /**
     * On pause the capture button stops taking taps. The spinner is counted down and hidden, which
     * also unlocks the done and tour buttons.
     */
    override fun onPause() {
        super.onPause()
        forceReleasedEvent()
        closeCircularProgress()
    }

    /**
     * Help-popup listeners are attached here and cleared in onStop, so they exist only while the
     * activity is started.
     */
    override fun onStart() {
        super.onStart()
        MetricsEventHandler.activityStart(this)
        findViewById<ImageView>(R.id.buttonTour).setOnClickListener { toggleHelpPopup() }
        findViewById<TextView>(R.id.helpCenterTextView).setOnClickListener { openPhotogrammetryHelp() }
        findViewById<TextView>(R.id.tourTextView).setOnClickListener { startOnboardingTutorial() }
    }

    override fun onStop() {
        super.onStop()
        // Disposing stops the count-down before it completes, so its completion callback (hide
        // spinner, refresh badge) does not run.
        ActivityUtils.dispose(progressClosingDisposable)
        MetricsEventHandler.activityStop(this)
        findViewById<ImageView>(R.id.buttonTour).setOnClickListener(null)
        findViewById<TextView>(R.id.helpCenterTextView).setOnClickListener(null)
        findViewById<TextView>(R.id.tourTextView).setOnClickListener(null)
    }

    /**
     * Back unsubscribes the presenter before finishing, and the result is still RESULT_OK through
     * finishActivity.
     */
    override fun onBackPressed() {
        presenter?.unsubscribe()
        finishActivity()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Null when there is no presenter or no list; putStringArray then stores null.
        val picturesTaken = presenter?.getPicturesTaken()?.toTypedArray()
        outState.putStringArray(PICTURES_TAKEN_KEY, picturesTaken)
        outState.putString(BADGE_VALUE_KEY, findViewById<TextView>(R.id.photosTakenBadge).text.toString())
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        // The !! expects onSaveInstanceState to have saved the badge text. Empty text skips the
        // update; any other text must parse as an Int, e.g. "7" shows 7.
        val badgeValue = savedInstanceState.getString(BADGE_VALUE_KEY)!!
        if (badgeValue != "") {
            setBadgeValue(badgeValue.toInt())
        }
        presenter?.apply {
            // A missing array passes null to setPicturesTaken.
            this.setPicturesTaken(savedInstanceState.getStringArray(PICTURES_TAKEN_KEY)?.toList())
        }

    }

    /**
     * The cast assumes the presenter is a BaseCameraPresenter; after clearPresenter the null field
     * makes it throw.
     */
    override fun getPresenter(): CameraContracts.BaseCameraContact.Presenter = presenter as BaseCameraPresenter
    override fun clearPresenter() {
        presenter = null
    }


    /**
     * Offline, the tap shows the no-network dialog. Online, the tap is ignored if it comes within
     * a second of the last accepted one; otherwise the presenter handles it.
     */
    override fun setupCameraSpecificUI() {
        findViewById<ImageView>(R.id.doneTakingPictures).setOnClickListener {
            if (MiscUtils.isNetworkAvailable()) {
                if (multipleClicksDetected()) {
                    return@setOnClickListener
                }
                presenter?.onDonePressed()
            } else {
                showNoNetworkDialog()
            }
        }
    }

    /**
     * Uses a one-second window. With lastClickTime 5000, a tap at 5600 returns true and keeps
     * 5000; a tap at 6200 returns false and records the new time.
     */
    private fun multipleClicksDetected(): Boolean {
        val elapsedRealtime = SystemClock.elapsedRealtime()
        if (elapsedRealtime - lastClickTime < 1000) {
            return true
        }
        lastClickTime = SystemClock.elapsedRealtime()
        return false
    }

    /**
     * Only turns off the capture button's clickability; nothing in this class turns it back on.
     */
    private fun forceReleasedEvent() {
        findViewById<ImageButton>(R.id.buttonCapture).isClickable = false
    }

    /**
     * Maps the presenter's state onto three modes: hidden, spinning without a value while saving,
     * or showing a given value.
     */
    override fun showCircularProgress(circularProgressState: ProgressSpinnerUIState) {
        when (circularProgressState) {
            Invisible -> closeCircularProgress()
            Saving -> enterWaitingMode()
            is Progress -> enterProgressMode(circularProgressState.progress.toFloat())
        }
    }

    /**
     * Progress mode locks the done and tour buttons, stops any spinning, refreshes the badge and
     * then sets the value.
     */
    private fun enterProgressMode(circularProgressState: Float) {
        lockButtons()
        showCircularProgress()
        findViewById<CircleProgressView>(R.id.circularProgress).run {
            stopSpinning()
            presenter?.getPicturesTaken()?.let {
                setBadgeValue(it.size)
            }
            value = circularProgressState
        }
    }

    /**
     * Unlike progress mode, waiting mode leaves the buttons unlocked.
     */
    private fun enterWaitingMode() {
        showCircularProgress()
        findViewById<CircleProgressView>(R.id.circularProgress).spin()
    }

    /**
     * The badge is refreshed only when the view turns visible, so repeated calls while it is shown
     * leave the badge alone.
     */
    private fun showCircularProgress() {
        val circularProgress = findViewById<CircleProgressView>(R.id.circularProgress)
        if (circularProgress.visibility != View.VISIBLE) {
            circularProgress.visibility = View.VISIBLE
            presenter?.getPicturesTaken()?.let {
               setBadgeValue(it.size)
            }
        }
    }

    private fun closeCircularProgress() {
        // Buttons unlock at once, before the count-down finishes.
        unlockButtons()
        findViewById<CircleProgressView>(R.id.circularProgress).run {
            // With currentValue 40 the range emits 0 to 39, one every 2 ms, which sets 40, 39 … 1.
            // On completion the view is hidden and the badge refreshed. A value of 0 gives an
            // empty range that completes at once.
            val currentValue = this@run.currentValue
            // toLong drops the fraction, so 40.6 gives 40 steps.
            val endTime = currentValue
            // Counts the progress value down to zero, then hides the spinner
            progressClosingDisposable = Flowable.intervalRange(0, endTime.toLong(), 0, 2, TimeUnit.MILLISECONDS)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(AndroidSchedulers.mainThread())
                    .map { this@run.setValue(currentValue - it) }
                    .subscribe(
                            {},
                            { error -> error.printStackTrace() },
                            {
                                // INVISIBLE rather than GONE; showCircularProgress only checks for
                                // not VISIBLE, so either would reopen it.
                                this@run.visibility = View.INVISIBLE
                                presenter?.getPicturesTaken()?.let {
                                    this@PhotogrammetryActivity.setBadgeValue(it.size)
                                }
                            }
                    )
        }
    }

    /**
     * The snackbar stays until dismissed, and its OK action does nothing more than close it.
     */
    override fun showUnexpectedErrorSnackbar() {
        Snackbar.make(findViewById(android.R.id.content), getString(R.string.filelist_empty_comm_error), Snackbar.LENGTH_INDEFINITE)
                .setAction(getString(R.string.ok)) { }
                .show()
    }

    /**
     * Closes the spinner and pauses the camera preview. The file count goes into the args under
     * MAX_ITEMS_TO_UPLOAD, and the tag lets closeUploadingDialog find this dialog later.
     */
    override fun showUploadingDialog(maxFileCount: Int) {
        closeCircularProgress()
        MetricsEventHandler.trackUserActionPhotosTo3D("photos_to_3d_start_upload")
        presenter?.pauseCameraPreview()
        val dialogBundle = Bundle().apply {
            putInt(MAX_ITEMS_TO_UPLOAD, maxFileCount)
        }
        VWDialogBuilder().setArgs(dialogBundle)
                .setListenersInterface(DialogInterfaces.IPhotogrammetryProgressDialog::class.java)
                .setNegativeButtonTextId(R.string.photogrammetry_upload_dialog_button_name)
                .setDialogTag(UPLOADING_DIALOG_TAG)
                .setFragmentManager(supportFragmentManager)
                .show()
    }

    /**
     * Used while progress is shown, so the done and tour buttons ignore taps.
     */
    private fun lockButtons() {
        findViewById<ImageView>(R.id.doneTakingPictures).isClickable = false
        findViewById<ImageView>(R.id.buttonTour).isClickable = false
    }

    private fun unlockButtons() {
        findViewById<ImageView>(R.id.doneTakingPictures).isClickable = true
        findViewById<ImageView>(R.id.buttonTour).isClickable = true
    }

    override fun closeUploadingDialog() {
        // The !! below requires the dialog to still be registered under UPLOADING_DIALOG_TAG;
        // otherwise this throws.
        val fragment = supportFragmentManager.findFragmentByTag(UPLOADING_DIALOG_TAG)
        supportFragmentManager.beginTransaction()
                .remove(fragment!!)
                .commit()
        unlockButtons()
    }

    /**
     * Callbacks from the IPhotogrammetryProgressDialog interface go to the helper that owns the
     * progress view.
     */
    override fun createPhotogrammetryProgressDialogView(bundle: Bundle): View? {
        return photogrammetryProgressDialog.createPhotogrammetryProgressDialogView(bundle)
    }

    override fun createPhotogrammetryProgressShowListener(dialog: DialogInterface?, args: Bundle?) {
        photogrammetryProgressDialog.createPhotogrammetryProgressShowListener(dialog, args)
    }

    /**
     * The upload dialog's negative button resumes the preview, tells the presenter not to start
     * the job after the upload, and closes the screen.
     */
    override fun negativePhotogrammetryProgressButton(dialog: DialogInterface?, args: Bundle?) {
        MetricsEventHandler.trackUserActionPhotosTo3D("photos_to_3d_start_job_later")
        presenter?.resumeCameraPreview()
        presenter?.dontStartJobAfterUpload()
        finishActivity()
    }

    /**
     * The OK button reaches positiveNoNetworkDialogButton, which closes the activity.
     */
    private fun showNoNetworkDialog() {
        MetricsEventHandler.trackUserActionPhotosTo3D("photos_to_3d_offline_dialog_shown")
        VWDialogBuilder()
                .setFragmentManager(supportFragmentManager)
                .setDialogTitle(getString(R.string.photogrammetry_no_network_dialog_title))
                .setListenersInterface(DialogInterfaces.INoNetworkAvailableDialog::class.java)
                .setDialogMessage(getString(R.string.photogrammetry_no_network_dialog_description))
                .setPositiveButtonTextId(R.string.ok_confirmation)
                .show()
    }

    override fun positiveNoNetworkDialogButton(dialog: DialogInterface?, args: Bundle?) {
        finishActivity()
    }

    /**
     * Creates the folder dialog once but sets the interactor on every call, so it follows the
     * current presenter. The cast requires the presenter to implement PhotogrammetryInteractor.
     */
    private fun getPhotogrammetryFolderDialog(): PhotogrammetryFolderDialog? {
        if (photogrammetryJobDialog == null) {
            photogrammetryJobDialog =
                    PhotogrammetryFolderDialog(layoutInflater, resources,
                            getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
        }
        presenter?.let {
            photogrammetryJobDialog?.setInteractor(it as PhotogrammetryInteractor)
        }
        return photogrammetryJobDialog
    }

    override fun createFolderDialogView(args: Bundle): View? {
        return getPhotogrammetryFolderDialog()?.createFolderDialogView(args)
    }

    override fun createFolderDialogShowListener(dialog: DialogInterface, args: Bundle) {
        getPhotogrammetryFolderDialog()?.createFolderDialogShowListener(dialog, args)
    }

    override fun showStartJobDialog(parentFolder: String, selectedPhotosSize: Int) {
        MetricsEventHandler.trackUserActionPhotosTo3D("photos_to_3d_start_job_dialog_shown")
        // These args carry the parent folder, a dialog name marker and the selected photo count.
        // They go to the dialog built with ICreateFolderDialog, whose view and show callbacks this
        // activity forwards to the folder dialog.
        val args = Bundle().apply {
            putString("CURRENT_FOLDER", parentFolder)
            putString("CURRENT_DIALOG", "PhotogrammetryFolderDialog")
            putInt("SelectedFilesCount", selectedPhotosSize)
        }

        VWDialogBuilder()
                .setFragmentManager(supportFragmentManager)
                .setListenersInterface(DialogInterfaces.ICreateFolderDialog::class.java)
                .setPositiveButtonTextId(R.string.photogrammetry_dialog_positive_button)
                .setNegativeButtonTextId(R.string.dialog_cancel)
                .setDialogTitleResId(R.string.photogrammetry_dialog_title)
                .setArgs(args)
                .show()
    }

    /**
     * The warning has only a close button, so the user stays on the camera screen.
     */
    override fun showInvalidPhotogrammetryJobDialog() {
        MetricsEventHandler.trackUserActionPhotosTo3D("photos_to_3d_illegal_picture_number_dialog_shown")
        VWDialogBuilder().setFragmentManager(supportFragmentManager)
                .setDialogTitle(getString(R.string.warning))
                .setDialogMessage(getString(R.string.photogrammetry_not_valid_image_count))
                .setNegativeButtonTextId(R.string.dialog_close)
                .show()
    }

    override fun showJobSubmittedToast(jobsCount: Int) {
        ToastCreator.showJobsSubmittedToast(resources, jobsCount)
    }

    override fun showJobFailedDialog(failedJobsNames: List<String>) {
        // Names are joined with ", " into the message format, e.g. [a, b] gives "a, b".
        val dialogBody = String.format(
                getString(R.string.filelist_job_failure_dialog_message),
                failedJobsNames.joinToString())
        DialogUtils.showConfirmationDialog(
                supportFragmentManager, false,
                getString(R.string.filelist_job_failure_dialog_title),
                dialogBody, null)
    }

    override fun updateUploadProgress(currentlyUploaded: Int, total: Int) {
        photogrammetryProgressDialog.updateProgress(currentlyUploaded, total)
    }

    /**
     * Zero hides the badge but still sets its text to "0", which is saved and restored as 0 and so
     * stays hidden.
     */
    override fun setBadgeValue(value: Int) {
        val photosTakenBadge = findViewById<TextView>(R.id.photosTakenBadge)
        if (value == 0) {
            photosTakenBadge.visibility = View.INVISIBLE
        } else {
            photosTakenBadge.visibility = View.VISIBLE
        }
        photosTakenBadge.text = value.toString()
    }

    /**
     * Reports RESULT_OK with an empty Intent on every path that calls this, whether or not a job
     * was started.
     */
    override fun finishActivity() {
        setResult(RESULT_OK, Intent())
        finish()
    }

    /**
     * The animation direction depends on the popup's current visibility.
     */
    private fun toggleHelpPopup() {
        val helpAndSupportPopup = findViewById<ConstraintLayout>(R.id.helpAndSupportPopup)
        if (helpAndSupportPopup.visibility == View.VISIBLE)
            helpAndSupportPopup.hideAnimated()
        else
            helpAndSupportPopup.showAnimated()
    }

    /**
     * Closes the help popup, marks the tour as shown in preferences, then opens the tour activity.
     */
    private fun startOnboardingTutorial() {
        toggleHelpPopup()
        PreferencesConstants.setIsPhotogrammetryTourShown(true)
        startActivity(Intent(this, PhotogrammetryTourActivity::class.java))
    }

    /**
     * Closes the help popup, then opens the help page in the in-app web activity through the
     * url_to_load extra.
     */
    private fun openPhotogrammetryHelp() {
        toggleHelpPopup()
        val webTourIntent = Intent(this, BaseWebActivity::class.java).apply {
            putExtra("url_to_load", "https://help.example/portal/help/pages/capture-photos-for-3d-models/?app=APP")
        }
        startActivity(webTourIntent)
    }
}
