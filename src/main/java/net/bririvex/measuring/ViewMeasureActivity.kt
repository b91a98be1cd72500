/*
 * Shows a saved measurement as a 3D model in a SceneView with an orthographic camera and a node
 * the user can rotate and scale, and exports it as photo, PDF or VWX. onCreate builds the node,
 * waits for a white material, then loads the measurement from the intent path, recenters it,
 * renders it under that node and fits the camera to its bounding box. PDF and VWX exports open a
 * folder chooser first, and the result code chooses the presenter export in onActivityResult.
 * Photo export first gets a bitmap from the presenter through exportBitmap, keeps it, and then
 * opens the chooser. Presenter callbacks report outcomes as custom toasts and tracked metrics.
 */
package net.bririvex.measuring

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.github.clans.fab.FloatingActionMenu
import com.google.ar.core.exceptions.CameraNotAvailableException
import com.google.ar.sceneform.Node
import com.google.ar.sceneform.SceneView
import com.google.ar.sceneform.math.Quaternion
import com.google.ar.sceneform.ux.FootprintSelectionVisualizer
import com.google.ar.sceneform.ux.TransformationSystem

import net.bririvex.folderchooser.network.FolderChooserActivityNetwork
import net.bririvex.measuring.bridge.ResourceProvider
import net.bririvex.measuring.bridge.trackMetric
import net.bririvex.measuring.components.aabb
import net.bririvex.measuring.components.recentered
import net.bririvex.measuring.dialogs.DialogComposer
import net.bririvex.measuring.dialogs.MeasureDialogInterfaces
import net.bririvex.measuring.unitsettings.extractUnitSettings
import net.bririvex.measuring.viewer3d.CustomTransformableNode
import net.bririvex.measuring.viewer3d.OrthographicCameraControl
import net.bririvex.measuring.viewmeasure.MeasurementViewRenderer
import net.bririvex.measuring.viewmeasure.ViewMeasureContract
import net.bririvex.measuring.viewmeasure.ViewMeasureFloatingActionMenu
import net.bririvex.measuring.viewmeasure.ViewMeasurePresenter
import net.bririvex.widgets.FloatingActionMenuComponent

/**
 * The main view used to show a 3D measurement.
 */
class ViewMeasureActivity : AppCompatActivity(),
        ViewMeasureContract.View,
        FloatingActionMenuComponent.ViewMeasureFABCommunicator,
        MeasureDialogInterfaces.VssNotEnabledDialog {
    /**
     * Request codes given to startFolderChooser and matched again in
     * handleExportInSelectedDirectory to tell which export a chosen folder belongs to, so they
     * must stay distinct.
     */
    companion object {
        private const val FOLDER_CHOOSER_VWX = 1
        private const val FOLDER_CHOOSER_PDF = 2
        private const val FOLDER_CHOOSER_JPG = 3
    }

    private val presenter: ViewMeasureContract.Presenter = ViewMeasurePresenter(this)
    /**
     * Read on first use, which is inside the material callback; the !! throws if the launching
     * intent has no "measurementPath" extra.
     */
    private val measurementPath: String by lazy { intent.getStringExtra("measurementPath")!! }
    /**
     * Created on first use by renderScene or resetView and bound to the scene that exists at that
     * moment; the local copy avoids a second findViewById.
     */
    private val cameraControl by lazy {
        val sceneView = sceneView
        OrthographicCameraControl(sceneView.scene)
    }

    /**
     * Assigned in addTransformableNode during onCreate; resetView and the renderer's scale lambda
     * read it null-safely.
     */
    private var transformableNode: CustomTransformableNode? = null

    /**
     * Each access runs findViewById, so this and sceneView only work after setContentView.
     */
    override val floatingActionMenu: FloatingActionMenu
        get() = findViewById(R.id.fab_menu)

    private val sceneView: SceneView
        get() = findViewById(R.id.sceneView)

    /**
     * Assigned in onStart; onStop relies on onStart having run first.
     */
    private lateinit var fabComponent: ViewMeasureFloatingActionMenu

    /**
     * Holds the bitmap between exportBitmap and the folder chooser result; it is not cleared after
     * the JPG export.
     */
    private var screenshotBitmap: Bitmap? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_view_measure)

        // The node must exist before the material callback, because it becomes the parent of the
        // rendered measurement.
        val transformableNode = addTransformableNode()

        // Unit settings are taken from the extras only when extras are present. They are taken before
        // the scene is rendered (a material already made is ready at once), so its labels use them.
        intent.extras?.run {
            extractUnitSettings()
        }

        // Rendering waits until the white material is built, and the callback then draws the
        // measurement under this node.
        MaterialBuilder.initializeWhiteMaterial(this) {
            onMaterialInitialized(measurementPath, transformableNode)
        }

        findViewById<ImageButton>(R.id.resetView).setOnClickListener {
            resetView()
        }
    }

    /**
     * Resets the camera, rotation (identity quaternion) and scale; the node's position is left
     * unchanged, and a toast confirms the reset.
     */
    private fun resetView() {
        cameraControl.reset()
        transformableNode?.run {
            localRotation = Quaternion()
            scaleController.resetScale()
        }
        getString(R.string.action_reset_view_message).run { showCustomToast(this) }
    }

    override fun onStart() {
        super.onStart()
        // Runs each time the activity becomes visible, so a new menu component replaces the
        // previous one.
        setupFAB()
    }

    private fun onMaterialInitialized(
            measurementPath: String,
            transformableNode: CustomTransformableNode
    ) {
        renderScene(measurementPath, transformableNode)
    }

    override fun onResume() {
        super.onResume()
        // A CameraNotAvailableException from resume is rethrown as an AssertionError with the
        // original as its cause.
        try {
            sceneView.resume()
        } catch (ex: CameraNotAvailableException) {
            throw AssertionError("Failed to resume SceneView", ex)
        }
    }

    override fun onPause() {
        super.onPause()
        sceneView.pause()
    }

    override fun onStop() {
        super.onStop()
        fabComponent.closeActionMenu()
    }

    override fun onDestroy() {
        super.onDestroy()
        sceneView.destroy()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only RESULT_OK is handled, so a cancelled chooser does nothing; an OK result without
        // "selectedDir" throws at the !!.
        if (Activity.RESULT_OK == resultCode) {
            data?.run {
                getStringExtra("selectedDir")!!.run {
                    handleExportInSelectedDirectory(requestCode, this)
                }
            }
        }
    }

    override fun exportMeasurementAsPhoto() {
        // The surface view may be null when there is no renderer; the presenter returns the bitmap
        // through exportBitmap.
        presenter.createBitmap(sceneView.renderer?.surfaceView)
    }

    override fun exportMeasurementAsPdf() {
        getString(R.string.folder_chooser_save_action_button_name).run {
            startFolderChooser(FOLDER_CHOOSER_PDF, this)
        }
    }

    override fun exportMeasurementAsVwx() {
        // VWX export is offered only when the launching intent sets "isUserVss" to true, and a
        // missing extra counts as false; otherwise the not-enabled dialog appears.
        if (intent.getBooleanExtra("isUserVss", false)) {
            getString(R.string.folder_chooser_select_action_button_name).run {
                startFolderChooser(FOLDER_CHOOSER_VWX, this)
            }
        } else {
            showVssNotEnabledDialog()
        }
    }

    override fun exportBitmap(bitmap: Bitmap) {
        // Kept here because the folder chooser result arrives later in onActivityResult, which
        // passes it to the presenter.
        screenshotBitmap = bitmap
        getString(R.string.folder_chooser_save_action_button_name).run {
            startFolderChooser(FOLDER_CHOOSER_JPG, this)
        }
    }

    override fun onJobSubmitted() {
        val jobSubmittedMessage = getString(R.string.filelist_job_submitted_toast)
        showCustomToast(jobSubmittedMessage)

        trackMetric(ResourceProvider.measureMetricsProvider.cloudJobStartedTag)
    }

    override fun showJobErrorToast() {
        getString(R.string.filelist_job_failure_dialog_title).run { showCustomToast(this) }
    }

    override fun onBitmapSaved(fileName: String) {
        getString(R.string.ar_saved_screenshot_toast_message, fileName).run {
            showCustomToast(this)
        }

        trackMetric(ResourceProvider.measureMetricsProvider.imageGeneratedTag)
    }

    override fun onPdfSaved(fileName: String) {
        getString(R.string.ar_saved_screenshot_toast_message, fileName).run {
            showCustomToast(this)
        }

        trackMetric(ResourceProvider.measureMetricsProvider.pdfGeneratedTag)
    }

    override fun showFileSaveFailed() {
        getString(R.string.measuring_file_save_failed).run {
            showCustomToast(this)
        }
    }

    override fun positiveVssNotEnabledButton(dialog: DialogInterface, args: Bundle) {
        // Opens the service selection page only when the network check passes; otherwise a
        // network-unavailable dialog appears instead.
        if (ResourceProvider.isNetworkAvailable.invoke()) {
            ResourceProvider.startServiceSelectWebActivity.invoke()
        } else {
            showNetworkUnavailableDialog()
        }
    }

    override fun negativeVssNotEnabledButton(dialog: DialogInterface, args: Bundle) {
        // no-op
    }

    private fun addTransformableNode(): CustomTransformableNode {
        val transformationSystem = makeTransformationSystem()

        // Handle user touch events and drag gestures
        val camera = sceneView.scene.camera
        // The node is attached to the scene root and selected so the transformation system applies
        // gestures to it, and it is also stored in the field.
        return CustomTransformableNode(transformationSystem, camera).apply {
            setParent(sceneView.scene)
            select()

            transformableNode = this
        }.also {
            // The peek listener hands every scene touch to the transformation system, which drives
            // the node's drag, rotate and scale gestures.
            sceneView.scene.addOnPeekTouchListener { hitTestResult, event ->
                transformationSystem.onTouch(hitTestResult, event)
            }
        }
    }

    private fun makeTransformationSystem(): TransformationSystem {
        val selectionVisualizer = FootprintSelectionVisualizer()
        return TransformationSystem(resources.displayMetrics, selectionVisualizer)
    }

    private fun setupFAB() {
        fabComponent = ViewMeasureFloatingActionMenu(
                this,
                findViewById(R.id.view_measure_fab_overlay)
        )
        fabComponent.init()
    }

    private fun showVssNotEnabledDialog() {
        DialogComposer().showVssNotEnabledDialog(supportFragmentManager, resources)
    }

    private fun showNetworkUnavailableDialog() {
        DialogComposer().showNetworkUnavailableDialog(supportFragmentManager, resources)
    }

    private fun startFolderChooser(
            requestCode: Int,
            selectButtonText: String
    ) {
        val intent = Intent(this, FolderChooserActivityNetwork::class.java).apply {
            putExtra("selectButtonTextExtra", selectButtonText)
        }

        startActivityForResult(intent, requestCode)
    }

    private fun handleExportInSelectedDirectory(
            requestCode: Int,
            selectedFolderResourceUri: String
    ) {
        // A request code that matches none of the three branches is ignored.
        when (requestCode) {
            FOLDER_CHOOSER_VWX -> {
                presenter.exportMeasurementAsVwx(measurementPath, selectedFolderResourceUri)
            }
            FOLDER_CHOOSER_PDF -> {
                presenter.exportMeasurementAsPdf(measurementPath, selectedFolderResourceUri)
            }
            FOLDER_CHOOSER_JPG -> {
                presenter.exportMeasurementAsPhoto(
                        measurementPath,
                        screenshotBitmap,
                        selectedFolderResourceUri
                )
            }
        }
    }

    private fun renderScene(
            measurementPath: String,
            parentNode: Node
    ) {
        val bigAndComplexPart = getMeasurement(measurementPath)
        // The value returned by recentered() is passed to renderMeasurement as the center, and the
        // bounding box is read afterwards.
        val center = bigAndComplexPart.recentered()

        val aabb = bigAndComplexPart.aabb

        // The lambda reads the node's current scale coefficient each time it is called, and yields
        // null while no node is set.
        val renderer = MeasurementViewRenderer({ transformableNode?.scaleController?.scaleCoeff }, aabb)
        renderer.renderMeasurement({ applicationContext }, center, parentNode)

        // Fits the orthographic camera to the same bounding box the renderer received.
        cameraControl.setup(aabb)
    }

    private fun showCustomToast(toastMessage: String) {
        val inflater: LayoutInflater = layoutInflater
        val layout = inflater.inflate(
            R.layout.custom_toast,
            findViewById(R.id.custom_toast_container)
        ) as ViewGroup
        val text: TextView = layout.findViewById(R.id.text)
        text.text = toastMessage

        Toast(applicationContext).apply {
            // The toast sits at the bottom, raised 200 pixels, and shows the inflated custom
            // layout for the long duration.
            setGravity(Gravity.BOTTOM, 0, 200)
            duration = Toast.LENGTH_LONG
            view = layout
            show()
        }

    }
}
