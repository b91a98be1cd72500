/*
 * Runs an AR measuring screen: it hit-tests detected planes, moves a target pointer and a moving
 * segment, builds shapes from clicks, undoes them, and saves a measurement as JSON with a
 * screenshot thumbnail. init must be called before anything else, because it fills the lateinit
 * scene, renderer, transformation system and provider lambdas that the lazy helpers read when
 * first used. On each scene update, planes are rendered and the hit result goes to the target
 * controller and the segment visualizer. Subclasses supply the store and the shape creator, and
 * may skip or replace the per-frame hit test.
 */
package net.bririvex.measuring.ar.base.presenter

import android.app.Application
import android.content.Context
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import android.view.SurfaceView
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import com.google.ar.core.Anchor
import com.google.ar.core.Frame
import com.google.ar.core.HitResult
import com.google.ar.core.Plane
import com.google.ar.sceneform.Scene
import com.google.ar.sceneform.rendering.PlaneRenderer
import com.google.ar.sceneform.ux.TransformationSystem
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStreamWriter
import kotlin.Pair
import kotlin.io.use
import kotlinx.serialization.json.Json
import net.bririvex.architecture.mvi.Store
import net.bririvex.measuring.ArScreenshot
import net.bririvex.measuring.Either
import net.bririvex.measuring.ar.CustomPlaneRenderer
import net.bririvex.measuring.ar.MovingSegmentVisualizer
import net.bririvex.measuring.ar.PlaneHitTester
import net.bririvex.measuring.ar.ShapeCreator
import net.bririvex.measuring.ar.ShapeUndo
import net.bririvex.measuring.ar.TargetController
import net.bririvex.measuring.ar.VirtualHitResult
import net.bririvex.measuring.ar.base.BaseIntent
import net.bririvex.measuring.ar.base.BaseViewState
import net.bririvex.measuring.ar.base.Presenter
import net.bririvex.measuring.components.Measurement
import net.bririvex.measuring.ecs.SystemsCoordinator
import net.bririvex.measuring.ecs.systems.ShapesSystem
import net.bririvex.measuring.unitsettings.UnitSettings

abstract class MeasureViewModel(application: Application) : AndroidViewModel(application),
    Presenter {

    /**
     * provideStore is called while the base class is being constructed, so an override that reads
     * the subclass's own properties sees them still uninitialized.
     */
    override val store: Store = provideStore()

    override val secondaryEventsLiveData: MutableLiveData<SecondaryEvent> = MutableLiveData()

    protected val systemsCoordinator = SystemsCoordinator()

    /**
     * The first access happens inside init after scene and transformationSystem are assigned; any
     * earlier access would throw because those fields are lateinit.
     */
    protected val targetController: TargetController by lazy {
        TargetController(
            store,
            scene,
            transformationSystem,
            ::getAnchorFromHitResult
        ).apply {
            planeMode = defaultPlaneMode
        }
    }

    protected val planeHitTester: PlaneHitTester by lazy {
        PlaneHitTester(
            store, provideScreenSize, provideCurrentFrame
        ) { targetController.workingPlane }.apply {
            planeMode = defaultPlaneMode
        }
    }

    protected val movingSegmentVisualizer: MovingSegmentVisualizer by lazy {
        // Creating the visualizer also registers it on shapeCreator, so the first access must come
        // after init has assigned shapeCreator; the ShapeUndo construction in init is that first
        // access.
        MovingSegmentVisualizer(scene) { application }.apply {
            shapeCreator.movingSegmentVisualizer = this
        }
    }

    protected val customPlaneRenderer: CustomPlaneRenderer by lazy {
        CustomPlaneRenderer(planeRenderer)
    }

    private lateinit var scene: Scene
    private lateinit var planeRenderer: PlaneRenderer
    private lateinit var transformationSystem: TransformationSystem
    private lateinit var shapeCreator: ShapeCreator
    private lateinit var shapeUndo: ShapeUndo

    /**
     * These providers are invoked at each use rather than stored as values, so screen size, frame
     * and surface reflect the moment of the call.
     */
    private lateinit var provideScreenSize: () -> Pair<Int, Int>
    private lateinit var provideCurrentFrame: () -> Frame
    private lateinit var  provideSurfaceView: () -> SurfaceView?

    open fun init(
        arPlatformObjects: ArPlatformObjects,
        provideScreenSize: () -> Pair<Int, Int>,
        provideCurrentFrame: () -> Frame,
        provideSurfaceView: () -> SurfaceView?,
    ) {
        scene = arPlatformObjects.scene
        planeRenderer = arPlatformObjects.planeRenderer
        transformationSystem = arPlatformObjects.transformationSystem
        this.provideScreenSize = provideScreenSize
        this.provideCurrentFrame = provideCurrentFrame
        this.provideSurfaceView = provideSurfaceView

        shapeCreator = provideShapeCreator(
            systemsCoordinator.shapesSystem,
            scene,
            targetController,
            ::getAnchorFromHitResult
        ).apply {
            // Snapping is wired both ways: the creator gets the controller, and the controller
            // asks the creator for the point to snap to.
            targetController.provideSnappingTargetPosition = {
                getFirstPointWhenSnapping(it)
            }
        }

        // Undo receives the same store, scene, shapes system, visualizer and controller, so one
        // undo can revert the state in each of them.
        shapeUndo = ShapeUndo(
            store,
            scene,
            systemsCoordinator.shapesSystem,
            movingSegmentVisualizer,
            targetController
        )
    }

    abstract fun provideShapeCreator(
        shapesSystem: ShapesSystem,
        scene: Scene,
        targetController: TargetController,
        getAnchorFromHitResult: (HitResult) -> Anchor?
    ): ShapeCreator

    abstract fun provideStore(): Store

    /**
     * Main click on the screen that is called when the measure button was clicked by the user.
     */
    override fun onMeasureClicked() {
        shapeCreator.addPoint(planeHitTester.hitTest())
    }

    override fun finishShape() {
        shapeCreator.finishShape()
    }

    override fun undo() {
        shapeUndo.undo()
    }

    override fun saveShapeToDevice(currentFolder: String, measurementName: String) {
        // The thumbnail is captured asynchronously by PixelCopy, so the JSON below is written, and
        // FILE_SAVED posted, before the screenshot callback runs.
        createThumbnail(currentFolder, measurementName)
        val measurement = Measurement(
            systemsCoordinator.shapesSystem.getShapesList(),
            measurementName,
            UnitSettings.Settings.serializableUnitValue()
        )
        val serializedMeasurement =
            Json.encodeToString(Measurement.serializer(), measurement)
        // The mkdirs result is ignored; if the folder cannot be created, the failure surfaces as
        // an IOException in writeDataToFile.
        val outputFolder: File = File(currentFolder).apply {
            mkdirs()
        }

        // For folder "/a/room" and name "kitchen" this gives "/a/room/kitchen.json"; an existing
        // file with that name is overwritten.
        val outputFile: File = File(outputFolder, "$measurementName.json")
        writeDataToFile(outputFile, serializedMeasurement)
    }

    /**
     * Renders the detected planes and, unless skipped, hit-tests the current frame.
     */
    fun onSceneUpdated(context: Context) {
        customPlaneRenderer.renderPlane(context)
        if (!shouldSkipHitTesting()) {
            hitTest()
        }
    }

    protected open fun shouldSkipHitTesting() = false

    protected open fun hitTest() {
        planeHitTest()
    }

    protected fun planeHitTest() {
        updateTargetAndSegment(planeHitTester.hitTest())
    }

    private fun updateTargetAndSegment(hitResult: Either<VirtualHitResult, HitResult?>) {
        // Only the real-plane side is acted on here; a virtual hit result does nothing at this
        // step but still updates the target below.
        hitResult.either(
                { },
                ::transitionToNoShapeMode)
        // The target is updated first, so the segment is drawn from the pointer's new position to
        // the shape's last point.
        targetController.updateTargetNode(hitResult)
        movingSegmentVisualizer.updateMovingSegmentPosition(
            targetController.pointerNode, shapeCreator.lastPoint()
        )
    }

    private fun transitionToNoShapeMode(hitResult: HitResult?) {
        // Only a non-null plane hit while in SeekingPlane starts the session; once the state has
        // changed, later hits dispatch nothing.
        if (hitResult != null && store.getState() == BaseViewState.SeekingPlane) {
            store.dispatch(BaseIntent.StartSession)
        }
    }

    internal fun getAnchorFromHitResult(centerHitResult: HitResult?): Anchor? {
        var anchor: Anchor? = null
        // While a shape is being created, the anchor goes on the hit plane at the controller's
        // target pose rather than at the raw hit pose; it is null when the trackable is not a
        // Plane or no target pose exists.
        if (store.getState() is BaseViewState.ShapeCreation) {
            val plane: Plane? = centerHitResult?.trackable as? Plane
            val targetPose = targetController.targetPose
            if (targetPose != null && plane != null) {
                anchor = (plane.createAnchor(targetPose))
            }
        } else {
            // Outside shape creation, the anchor sits at the hit pose itself, or is null when
            // nothing was hit.
            if (centerHitResult != null) {
                anchor = (centerHitResult.createAnchor())
            }
        }
        return anchor
    }

    private fun writeDataToFile(outputFile: File, data: String) {
        try {
            // The nested use blocks close the writer and then the stream, even when the write
            // throws.
            FileOutputStream(outputFile.absolutePath).use {
                OutputStreamWriter(it, "utf8").use { outputStreamWriter ->
                    outputStreamWriter.write(data)
                }
            }
            // Setting LiveData.value requires the main thread, so this save path must be called
            // there.
            secondaryEventsLiveData.value = SecondaryEvent.FILE_SAVED
        } catch (e: IOException) {
            secondaryEventsLiveData.value = SecondaryEvent.FILE_SAVE_FAILED
            e.printStackTrace()
        }
    }

    private fun createThumbnail(currentFolder: String, measurementName: String) {
        // Without a surface no thumbnail is made, but the JSON is still saved.
        val surfaceView: SurfaceView = provideSurfaceView.invoke() ?: return

        val bitmap = Bitmap.createBitmap(
            surfaceView.width,
            surfaceView.height,
            Bitmap.Config.ARGB_8888
        )

        // The copy result arrives on the main looper, where saveScreenshot runs.
        PixelCopy.request(
            surfaceView,
            bitmap,
            {copyResult ->
                saveScreenshot(copyResult, bitmap, currentFolder, measurementName)
            },
            Handler(Looper.getMainLooper())
        )
    }

    private fun saveScreenshot(
        copyResult: Int,
        bitmap: Bitmap,
        currentFolder: String,
        measurementName: String
    ) {
        // A failed copy is dropped silently, and no thumbnail file is written.
        if (copyResult != PixelCopy.SUCCESS) {
            return
        }

        val screenshot = ArScreenshot(bitmap, currentFolder, measurementName)
        screenshot.saveToDevice()
    }
}
