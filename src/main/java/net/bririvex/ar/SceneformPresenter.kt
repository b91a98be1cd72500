/*
 * Drives an AR model screen by building a SceneOrchestrator around the view's fragment and
 * forwarding lighting, layer, menu and selection calls to it. setView must run before setupScene,
 * because setupOrchestrator returns without creating an orchestrator when no view is set. It also
 * runs a capture button that cycles between photo, idle video and recording states. Each photo or
 * video is saved beside the model, or in a shared Screenshots folder, and then handed to
 * uploadAction. cleanup drops the view, orchestrator and recorder, so later calls that go through
 * them do nothing.
 */
package net.bririvex.ar

import android.content.Context
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.PixelCopy
import android.view.SurfaceView
import com.google.ar.core.Plane
import com.google.ar.core.TrackingState
import com.google.ar.sceneform.ArSceneView
import com.google.ar.sceneform.Scene
import java.io.File
import java.lang.ref.WeakReference
import net.bririvex.ar.bridge.ResourceProvider
import net.bririvex.ar.ecs.SystemsCoordinator
import net.bririvex.ar.ecs.systems.IlluminationSystem
import net.bririvex.ar.lights.IlluminationData
import net.bririvex.ar.lights.parsedlights.OnSwitchLightListener
import net.bririvex.ar.menu.TabsContract
import net.bririvex.ar.menu.presenters.LayersPresenter
import net.bririvex.ar.nodes.ModelNode
import net.bririvex.ar.screencapture.ArScreenshot
import net.bririvex.ar.screencapture.ArVideo
import net.bririvex.ar.screencapture.ArVideoRecorder
import net.bririvex.ar.screencapture.FileDetails
import net.bririvex.ar.screencapture.ScreenCaptureMode
import net.bririvex.ar.utils.composeFileName
import net.bririvex.ar.utils.removeBoundingBox
import net.bririvex.ar.utils.showBoundingBox
import net.bririvex.ar.utils.Visibility
import net.bririvex.ar.vgx.CustomData
import net.bririvex.genericutils.getLastPathComponent
import net.bririvex.genericutils.removeExtensionFromFileName
import net.bririvex.genericutils.removeLastPathComponent

class SceneformPresenter(
    private val layersPresenter: LayersPresenter,
    private val uploadAction: ((File, String) -> Unit)
) :
    Presenter, TabsContract.LayersContract.Presenter {

    /**
     * Resolved once, on first access, and kept even after cleanup. Reading it before setupScene
     * has built an orchestrator throws through the !!.
     */
    override val systemsCoordinator: SystemsCoordinator by lazy {
        sceneOrchestrator?.systemsCoordinator!!
    }
    private var sceneOrchestrator: SceneOrchestrator? = null

    private var view: View? = null

    private var context: Context? = null
    private var selectedNode: ModelNode? = null
    private var screenCaptureMode = ScreenCaptureMode.PHOTO
    private var arVideoRecorder: ArVideoRecorder? = null
    private var onDetectedPlaneListener: Scene.OnUpdateListener? = null

    /**
     * Set in setupScene. setupOrchestrator and prepareFileForSave read it, so calling them earlier
     * throws.
     */
    private lateinit var modelPath: String

    override fun setView(view: View) {
        this.view = view
    }

    override fun setupScene(originalModelPath: String, context: Context) {
        this.context = context
        modelPath = originalModelPath
        // For example, a cacheDir of /data/app/cache gives /data/app/cache/AR/.
        val tempDirPath = context.cacheDir.absolutePath + "/AR/"
        // A .vgx model is opened from a copy in the temp folder, while any other path is opened in
        // place. Each kind records its own metric tag.
        val path = when {
            originalModelPath.endsWith(".vgx") -> {
                trackMetric(ResourceProvider.arMetricsProvider.openVgxTag)
                getTempVgxFilePath(tempDirPath, originalModelPath)
            }
            else -> {
                trackMetric(ResourceProvider.arMetricsProvider.openOtherTag)
                originalModelPath
            }
        }
        Log.i(TAG, "in setupScene, path is: $path")
        setupOrchestrator(context, tempDirPath)
        sceneOrchestrator?.setupScene(path)
    }

    /**
     * The listener runs on every scene update until a tracked plane appears. It then shows the
     * toast once and removes itself. It is kept in a field so that the same instance can be
     * removed later.
     */
    override fun setupOnDetectedPlaneListener() {
        view?.provideVwFragment()?.let { vwArFragment ->
            onDetectedPlaneListener = Scene.OnUpdateListener {
                // isPlaneDetected gives null while there is no frame yet, and comparing with true
                // counts that as not detected.
                if (isPlaneDetected(vwArFragment) == true) {
                    view?.onDetectedPlaneShowToast()
                    cleanupOnDetectedPlaneListener()
                }
            }
            vwArFragment.arSceneView.scene.addOnUpdateListener(onDetectedPlaneListener)
        }
    }

    private fun isPlaneDetected(arFragment: VwArFragment): Boolean? {
        // Only planes updated in the current frame are checked, so a plane already tracking in
        // earlier frames is not counted here.
        return arFragment.arSceneView.arFrame?.let { arFrame ->
            arFrame.getUpdatedTrackables(Plane::class.java)?.any { plane ->
                plane.trackingState == TrackingState.TRACKING
            }
        }
    }

    private fun cleanupOnDetectedPlaneListener() {
        view?.provideVwFragment()?.arSceneView?.scene?.removeOnUpdateListener(
            onDetectedPlaneListener
        )
    }

    override fun onCustomDataRead(customData: List<CustomData>) {
        // Objects in the "LayerDefault" layer are skipped. Every other object is registered under
        // its layer by objectId, and the menu is then set up with an empty list.
        customData
            .filter { it.layerName != "LayerDefault" }
            .forEach { systemsCoordinator.registerLayer(it.objectId, it.layerName) }

        view?.setupMenu(ArrayList())
    }

    override fun setupMenuDetails() {
        sceneOrchestrator?.setupMenuDetails()
    }

    override fun onLightsDataLoaded(
        lightsData: MutableList<IlluminationSystem.LightData>,
        switchLightListener: OnSwitchLightListener
    ) {
        view?.addLightsToFragment(lightsData, switchLightListener)
    }

    override fun changeLightIntensity(intensityProgress: Int) {
        sceneOrchestrator?.illuminator?.changeLightIntensity(intensityProgress)
    }

    override fun changeLightColorTemperature(colorTemperatureProgress: Int) {
        sceneOrchestrator?.illuminator?.changeLightColorTemperature(colorTemperatureProgress)
    }

    override fun switchSun(on: Boolean) {
        sceneOrchestrator?.illuminator?.switchSun(on)
    }

    override val illuminationData: IlluminationData get() {
        // Throws IllegalStateException when no orchestrator or illuminator exists, for example
        // after cleanup.
        return sceneOrchestrator?.illuminator?.illuminationData
            ?: error("SceneOrchestrator is missing")
    }

    override fun cleanup() {
        this.view = null
        sceneOrchestrator?.cleanup()
        sceneOrchestrator = null
        arVideoRecorder = null
    }

    override fun makeScreenshotOrVideo(arSceneView: ArSceneView) {
        // PHOTO captures at once. VIDEO_IDLE starts a recorder and moves to VIDEO_RECORDING.
        // VIDEO_RECORDING stops the recorder, uploads whatever file details it returns, and goes
        // back to VIDEO_IDLE.
        when (screenCaptureMode) {
            ScreenCaptureMode.PHOTO -> {
                view?.animateCreatingScreenshot()
                // When there is no renderer, the animation has already played but nothing is
                // captured.
                val surfaceView = arSceneView.renderer?.surfaceView ?: return
                captureScreenshot(surfaceView)
            }
            ScreenCaptureMode.VIDEO_IDLE -> {
                view?.animateTogglingVideoIcons()
                arVideoRecorder = getNewArVideoRecorder(arSceneView).apply {
                    startRecording()
                }
                screenCaptureMode = ScreenCaptureMode.VIDEO_RECORDING
            }
            ScreenCaptureMode.VIDEO_RECORDING -> {
                view?.animateTogglingVideoIcons()
                arVideoRecorder?.stopRecording()?.let { upload(it) }
                screenCaptureMode = ScreenCaptureMode.VIDEO_IDLE
            }
        }
    }

    override fun switchScreenCaptureMode() {
        // Mode switches only between PHOTO and VIDEO_IDLE, so pressing switch while recording does
        // nothing. The animation receives the mode being left.
        when (screenCaptureMode) {
            ScreenCaptureMode.PHOTO -> {
                view?.animateSwitchingScreenCaptureMode(screenCaptureMode)
                screenCaptureMode = ScreenCaptureMode.VIDEO_IDLE
            }
            ScreenCaptureMode.VIDEO_IDLE -> {
                view?.animateSwitchingScreenCaptureMode(screenCaptureMode)
                screenCaptureMode = ScreenCaptureMode.PHOTO
            }
            else -> Unit
        }
    }

    override fun isRecordingVideo(): Boolean {
        return screenCaptureMode == ScreenCaptureMode.VIDEO_RECORDING
    }

    override fun onNodeLongPress(node: ModelNode) {
        // Returns early before setupScene has stored a context. The previous box is always removed
        // first. A long press on the already selected node deselects it, and a press on any other
        // node selects that node and draws its box.
        val context = context ?: return
        selectedNode?.removeBoundingBox()
        selectedNode = if (selectedNode != node) {
            node.showBoundingBox(0x55FF0000, null, WeakReference(context))
            node
        } else {
            null
        }
        view?.setSelectionMode(selectedNode != null, node)
    }

    private fun trackMetric(event: String) {
        ResourceProvider.arMetricsProvider.trackUserActionAr.invoke(event)
    }

    /**
     * File.delete removes only an empty directory, so a folder still holding an earlier temp.vgx
     * stays in place. copyTo with overwrite set to true then replaces that copy.
     */
    private fun getTempVgxFilePath(tempDirPath: String, vgxFilePath: String): String {
        val tempFolder = File(tempDirPath)
        if (tempFolder.exists()) {
            tempFolder.delete()
        }
        tempFolder.mkdir()

        val tempVgxFile = File("$tempDirPath/temp.vgx")

        val vgxFile = File(vgxFilePath)
        vgxFile.copyTo(tempVgxFile, true)

        return tempVgxFile.path
    }

    private fun setupOrchestrator(context: Context, tempDirPath: String) {
        // String.hashCode is deterministic, so the same model path always yields the same id.
        val modelId = modelPath.hashCode()
        val view = this.view ?: return
        // The view and this presenter fill the listener slots, and the argument order must match
        // the OrchestratorCallbacks constructor.
        val callbacks = OrchestratorCallbacks(
            view,
            view,
            this,
            view,
            this, // VwTransformableNode.OnNodeLongPressListener
            this,
            view
        )
        SceneOrchestrator(
            view.provideVwFragment(),
            tempDirPath,
            modelId,
            callbacks,
            context
        ).also {
            // This hands the new orchestrator's layersSystem to layersPresenter, so that
            // setLayerVisibility reaches the current scene.
            layersPresenter.layersSystem = it.systemsCoordinator.layersSystem
            sceneOrchestrator = it
        }
    }

    private fun getNewArVideoRecorder(arSceneView: ArSceneView): ArVideoRecorder {
        // Only the first recording creates an ArVideo bound to arSceneView. Later recordings reuse
        // that recorder and point it at a fresh file.
        return when (arVideoRecorder) {
            null -> ArVideo(
                arSceneView,
                prepareFileForSave(VIDEO_EXTENSION)
            )
            else -> arVideoRecorder!!.apply {
                changeFileDetails(prepareFileForSave(VIDEO_EXTENSION))
            }
        }
    }

    private fun captureScreenshot(surfaceView: SurfaceView) {
        // The bitmap matches the surface size, and the copy callback runs on the main looper. A
        // failed copy is dropped silently, with nothing saved or uploaded.
        val handler = Handler(Looper.getMainLooper())
        val bitmap = Bitmap.createBitmap(surfaceView.width, surfaceView.height, Bitmap.Config.ARGB_8888)
        PixelCopy.request(surfaceView, bitmap, { copyResult ->
            if (copyResult == PixelCopy.SUCCESS) {
                saveScreenshot(bitmap)
            }
        }, handler)
    }

    private fun saveScreenshot(bitmap: Bitmap) {
        val fileDetails = prepareFileForSave(SCREENSHOT_EXTENSION)
        // A failed save is logged and its file removed by ArScreenshot, so nothing is uploaded.
        runCatching { ArScreenshot(bitmap, fileDetails).saveToDevice() }
            .onSuccess { upload(fileDetails) }
    }

    private fun prepareFileForSave(fileExtension: String): FileDetails {
        // This records the screenshot metric for videos as well as photos.
        trackMetric(ResourceProvider.arMetricsProvider.screenshotTakenTag)
        // A shared model saves to homeDirectory/Screenshots, and any other model saves into its
        // own folder. For example, /x/house.vgx gives folder /x and base name house, which is
        // passed to composeFileName with the extension.
        val currentFolderPath = if (ResourceProvider.isSharedModel)
            "${ResourceProvider.homeDirectory}/Screenshots" else
            removeLastPathComponent(modelPath)
        val screenshotName = composeFileName(
            removeExtensionFromFileName(getLastPathComponent(modelPath)),
            fileExtension
        )
        val screenshotFile = File(currentFolderPath, screenshotName)

        return FileDetails(screenshotFile, currentFolderPath)
    }

    private fun upload(fileDetails: FileDetails) {
        // The callback gets the saved file and its folder, and the toast shows only the file name.
        uploadAction.invoke(fileDetails.file, fileDetails.currentFolderPath)
        view?.showFileSavedToast(fileDetails.file.name)
    }

    override fun setLayerVisibility(layerName: String, visibility: Visibility) {
        layersPresenter.setLayerVisibility(layerName, visibility)
    }

    companion object {
        private const val TAG = "SceneformPresenter"
        private const val SCREENSHOT_EXTENSION = "jpg"
        private const val VIDEO_EXTENSION = "mp4"
    }
}
