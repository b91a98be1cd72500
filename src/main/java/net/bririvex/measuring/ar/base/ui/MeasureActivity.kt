/*
 * Base AR measuring screen that connects the toolbar buttons to the fragment's view model and
 * handles saving. onCreate sets the layout, may ask for the vibrate permission and reads unit
 * settings from the intent extras. onStart attaches the click listeners, which onStop removes
 * again. Only on the first start does it subscribe the subclass's state observer and the
 * save-result observer; this relies on super.onStart() having started the fragment, which assigns
 * viewModel. The back button, system back and the save button all go through saveMeasurement.
 * Subclasses supply the fragment and the observer and call the putViewIn… helpers to switch button
 * states.
 */
package net.bririvex.measuring.ar.base.ui

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup
import android.view.animation.LinearInterpolator
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import net.bririvex.arutils.planedetection.PlaneDetectionView
import net.bririvex.measuring.R
import net.bririvex.measuring.ar.base.Presenter
import net.bririvex.measuring.ar.base.View
import net.bririvex.measuring.ar.base.presenter.SecondaryEvent
import net.bririvex.measuring.bridge.ResourceProvider
import net.bririvex.measuring.bridge.trackMetric
import net.bririvex.measuring.dialogs.MeasurementNameChoosingDialog
import net.bririvex.measuring.setButtonEnabled
import net.bririvex.measuring.unitsettings.extractUnitSettings
import net.bririvex.widgets.dialogs.NameChoosingDialogViewModel

abstract class MeasureActivity : AppCompatActivity(), View {
    private var toast: Toast? = null
    /**
     * Set in onRestart and never reset, so observers registered with this activity as lifecycle
     * owner are added only once.
     */
    private var isRestarted: Boolean = false

    /**
     * Read once on first use from the "measurementPath" extra; it is null if the extra is absent.
     */
    private val currentFolder by lazy { intent.getStringExtra("measurementPath") }

    /**
     * These getters call findViewById on every access rather than caching the view.
     */
    protected val undoButton: ImageView get() = findViewById(R.id.undoButton)
    protected val finishShapeButton: ImageView get() = findViewById(R.id.finishShapeButton)
    protected val measureButton: ImageView get() = findViewById(R.id.measureButton)
    protected val saveButton: ImageView get() = findViewById(R.id.saveButton)

    companion object {
        const val nameChoosingDialogTag = "nameChoosingDialog"
    }

    protected abstract val arFragment: MeasureFragment

    abstract fun observeViewModelStateChanges(viewModel: Presenter)

    abstract fun putViewInFinishedShapeState()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_measure)

        requestPermissions()
        intent.extras?.extractUnitSettings()
    }

    override fun onRestart() {
        super.onRestart()
        isRestarted = true
        // Stays false for every later start once the activity has been restarted.
        arFragment.shouldInitializeViewModel = false
    }

    override fun onStart() {
        super.onStart()

        val backButton: ImageView = findViewById(R.id.backButton)

        // Do not observe changes if we have simply restarted the activity.
        if (!isRestarted) {
            observeViewModelStateChanges(arFragment.viewModel)
            observeFileSavedEvents()
        }

        // Listeners are attached again on every start because onStop clears them.
        measureButton.setOnClickListener { onMeasureButtonClicked() }

        // The back button asks for a dialog with a dismiss button; the save button does not.
        backButton.setOnClickListener { saveMeasurement(true) }
        saveButton.setOnClickListener { saveMeasurement(false) }

        finishShapeButton.setOnClickListener { finishShape() }
        undoButton.setOnClickListener { undo() }
    }

    override fun onPause() {
        super.onPause()
        // Cancelling here keeps the last toast from lingering after the screen is left.
        toast?.cancel()
    }

    override fun onStop() {
        super.onStop()
        measureButton.setOnClickListener(null)
        saveButton.setOnClickListener(null)
        finishShapeButton.setOnClickListener(null)
        undoButton.setOnClickListener(null)
    }

    /**
     * super is not called, so back never closes the screen directly; saveMeasurement decides
     * whether to finish or ask for a name.
     */
    override fun onBackPressed() {
        saveMeasurement(true)
    }

    protected fun showToast(message: String) {
        // Only one toast is visible at a time; the previous one is cancelled first.
        toast?.cancel()

        val container = findViewById<ViewGroup>(R.id.custom_toast_container)
        val layoutInflater = layoutInflater
        val layout = layoutInflater.inflate(R.layout.custom_toast, container) as ViewGroup
        val text = layout.findViewById<TextView>(R.id.text)
        text.text = message

        val toastLocal = Toast(applicationContext)
        // Anchored at the bottom with a 50-pixel vertical offset.
        toastLocal.setGravity(Gravity.BOTTOM, 0, 50)
        toastLocal.duration = Toast.LENGTH_LONG
        toastLocal.view = layout
        toastLocal.show()

        // Kept so the next showToast call or onPause can cancel it.
        toast = toastLocal
    }

    protected fun putViewInSeekingPlaneState() {
        setPlaneDetectionViewVisibility(true)

        // All four buttons are disabled until a plane is found.
        undoButton.setButtonEnabled(false)
        finishShapeButton.setButtonEnabled(false)
        measureButton.setButtonEnabled(false)
        saveButton.setButtonEnabled(false)

        // Title and message are joined by a newline into one toast text.
        showToast("${getString(R.string.measuring_on_seeking_plane_title)}\n${getString(R.string.measuring_on_seeking_plane_message)}")
    }

    protected fun putViewInNoShapeState() {
        setPlaneDetectionViewVisibility(false)

        undoButton.setButtonEnabled(false)
        finishShapeButton.setButtonEnabled(false)
        // Only the measure button is enabled when no shape exists.
        measureButton.setButtonEnabled(true)
        saveButton.setButtonEnabled(false)
    }

    protected fun putViewInShapeCreationState(shouldEnableFinishShape: Boolean) {
        finishShapeButton.setButtonEnabled(shouldEnableFinishShape)
        undoButton.setButtonEnabled(true)
        measureButton.setButtonEnabled(true)
        // Saving stays disabled while a shape is being built; the caller decides whether finishing
        // is allowed.
        saveButton.setButtonEnabled(false)
    }

    /**
     * Open so subclasses can extend undo behaviour.
     */
    open fun undo() {
        arFragment.viewModel.undo()
    }

    /**
     * Shows the plane detection hint with a rotating hand animation, or hides it.
     */
    private fun setPlaneDetectionViewVisibility(isVisible: Boolean) {
        val planeDetectionLayout = findViewById<ViewGroup>(R.id.planeDetectionLayout)
        if (isVisible) {
            planeDetectionLayout.visibility = android.view.View.VISIBLE
            val planeDetectionView = planeDetectionLayout.findViewById<PlaneDetectionView>(R.id.sceneform_hand_image)
            // Rotates the hand by a further 20 degrees counter-clockwise over 2 seconds at
            // constant speed; each call while visible starts another relative rotation.
            planeDetectionView.animate()
                    .rotationBy(-20f)
                    .setDuration(2000L)
                    .setInterpolator(LinearInterpolator())
                    .start()
        } else {
            planeDetectionLayout.visibility = android.view.View.GONE
        }
    }

    private fun observeFileSavedEvents() {
        arFragment.viewModel.secondaryEventsLiveData.observe(this, Observer {
            when (it) {
                SecondaryEvent.FILE_SAVED -> {
                    val message = getString(R.string.measuring_file_saved_successfully)
                    // On success a toast is shown and the screen closes.
                    showToast(message)
                    finish()
                }

                SecondaryEvent.FILE_SAVE_FAILED -> {
                    val message = getString(R.string.measuring_file_save_failed)
                    // On failure the screen stays open, so the user can try saving again.
                    showToast(message)
                }
                else -> {
                    // Nothing else to do for the secondary event.
                }
            }
        })
    }

    private fun requestPermissions() {
        // Asks only when the permission is not granted and no rationale should be shown; request
        // code 0.
        if (!isVibrateAllowed()
                && !ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.VIBRATE)) {
            ActivityCompat.requestPermissions(
                    this,
                    arrayOf(Manifest.permission.VIBRATE),
                    0)
        }
    }

    private fun isVibrateAllowed(): Boolean {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.VIBRATE) == PackageManager.PERMISSION_GRANTED
    }

    private fun onMeasureButtonClicked() {
        arFragment.viewModel.onMeasureClicked()
    }

    protected fun saveMeasurement(shouldHaveDismissButton: Boolean) {
        // When there is nothing to save, for example on an empty scene, the screen closes without
        // showing the dialog.
        if (!arFragment.viewModel.canSave()) {
            finish()
            return
        }

        showNameChoosingDialog(shouldHaveDismissButton)
    }

    private fun showNameChoosingDialog(shouldHaveDismissButton: Boolean) {
        // The view model belongs to the activity, so its state survives configuration changes
        // while the dialog is shown.
        val dialogViewModel = ViewModelProviders.of(this).get(NameChoosingDialogViewModel::class.java)
        with(dialogViewModel) {
            // The state is set before show(): onSave is called with the chosen name, and finish is
            // used for dismissal.
            setViewState(
                    ::onSave,
                    ::finish,
                    currentFolder,
                    shouldHaveDismissButton)
        }

        MeasurementNameChoosingDialog().show(
                supportFragmentManager,
                nameChoosingDialogTag)
    }

    private fun onSave(measurementName: String) {
        // The measurement is stored under currentFolder with the chosen name; the result arrives
        // as FILE_SAVED or FILE_SAVE_FAILED.
        arFragment.viewModel.saveShapeToDevice(currentFolder, measurementName)
        // The metric is recorded as soon as saving is requested, before its outcome is known.
        trackMetric(ResourceProvider.measureMetricsProvider.measurementSaved)
    }

    private fun finishShape() {
        arFragment.viewModel.finishShape()
    }
}
