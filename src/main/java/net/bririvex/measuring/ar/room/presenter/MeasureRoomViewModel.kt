/*
 * Drives AR room measuring: a floor outline is drawn first, then its walls are raised to a chosen
 * height. While seeking a plane, with no shape, or during shape creation, hitTest targets planes;
 * in InteractiveHeightInput it hit tests both the extruded walls and the ceiling plane and passes
 * the results to the elevator. The height is committed by a measure click or onHeightChosen, and
 * both end by dispatching VisualizeRoom. An observer on the store's view-state LiveData toggles
 * the plane renderer, segment visualizer and plane mode as states change. init must run before any
 * hit test, because it creates extrudeHitTester and registers that observer.
 */
package net.bririvex.measuring.ar.room.presenter

import android.app.Application
import android.view.SurfaceView
import com.google.ar.core.Anchor
import com.google.ar.core.Frame
import com.google.ar.core.HitResult
import net.bririvex.architecture.mvi.StoreImpl
import net.bririvex.measuring.ar.ExtrudeElevator
import net.bririvex.measuring.ar.ExtrudeHitTester
import net.bririvex.measuring.ar.RoomShapeCreator
import net.bririvex.measuring.ar.ShapeCreator
import net.bririvex.measuring.ar.TargetController
import net.bririvex.measuring.ar.WallHitResult
import net.bririvex.measuring.ar.base.BaseIntent
import net.bririvex.measuring.ar.base.BaseViewState
import net.bririvex.measuring.ar.base.presenter.ArPlatformObjects
import net.bririvex.measuring.ar.base.presenter.MeasureViewModel
import net.bririvex.measuring.ar.room.RoomIntent
import net.bririvex.measuring.ar.room.RoomReducer
import net.bririvex.measuring.ar.room.RoomViewState
import net.bririvex.measuring.ecs.systems.ShapesSystem
import net.bririvex.measuring.utils.PlaneMode
import com.google.ar.sceneform.Scene

class MeasureRoomViewModel(
    application: Application
) : MeasureViewModel(application) {

    /**
     * Built lazily, so the shapes system, extrude system and store are read only when the elevator
     * is first used.
     */
    private val extrudeElevator: ExtrudeElevator by lazy {
        ExtrudeElevator(
            systemsCoordinator.shapesSystem,
            systemsCoordinator.extrudeSystem,
            store
        )
    }

    /**
     * Floor-facing planes are targeted first; the height-input state switches both target and hit
     * tester to downward-facing planes.
     */
    override val defaultPlaneMode = PlaneMode.HORIZONTAL_UPWARD

    /**
     * Assigned in init; a height-input hit test before init throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var extrudeHitTester: ExtrudeHitTester

    /**
     * Every session starts in SeekingPlane, and RoomReducer handles the intents.
     */
    override fun provideStore() = StoreImpl(RoomReducer(), BaseViewState.SeekingPlane)

    override fun provideShapeCreator(
        shapesSystem: ShapesSystem,
        scene: Scene,
        targetController: TargetController,
        getAnchorFromHitResult: (HitResult) -> Anchor?
    ): ShapeCreator = RoomShapeCreator(
        store,
        shapesSystem,
        scene,
        targetController,
        { getApplication<Application>() },
        getAnchorFromHitResult
    )

    override fun init(
        arPlatformObjects: ArPlatformObjects,
        provideScreenSize: () -> Pair<Int, Int>,
        provideCurrentFrame: () -> Frame,
        provideSurfaceView: () -> SurfaceView?
    ) {
        super.init(
            arPlatformObjects = arPlatformObjects,
            provideScreenSize = provideScreenSize,
            provideCurrentFrame = provideCurrentFrame,
            provideSurfaceView = provideSurfaceView
        )
        extrudeHitTester = ExtrudeHitTester(systemsCoordinator.extrudeSystem, provideCurrentFrame)
        // observeForever has no lifecycle owner, so each call to init adds another observer that
        // is never removed here.
        reactOnViewStateChanges()
    }

    override fun hitTest() {
        val state = store.getState()
        when {
            (state == BaseViewState.SeekingPlane || state == BaseViewState.NoShape || state is BaseViewState.ShapeCreation) -> planeHitTest()
            state is RoomViewState.InteractiveHeightInput -> hitTestExtrudeAndCeiling()
            else -> Unit
        }
    }

    private fun hitTestExtrudeAndCeiling() {
        // Treats the first shape entity as the room; first() throws when no shapes exist.
        val room =
            systemsCoordinator.shapesSystem.allShapeEntities().first()
        val extrudeHitResult: WallHitResult? = extrudeHitTester.hitTest(room)
        val planeHitResult = planeHitTester.hitTest()
        // A missed wall gives a null height, so showExtrudeIfNeeded returns without rendering,
        // while elevate still receives the plane result.
        val extrudeY = extrudeHitResult?.worldPosition?.y
        showExtrudeIfNeeded(extrudeY)
        extrudeElevator.elevate(extrudeHitResult, planeHitResult)
    }

    override fun shouldSkipHitTesting(): Boolean {
        // Every room state except the interactive height input skips hit testing and hides the pointer
        val visualizing = store.getState() is RoomViewState
        val interactivePlaneHeight = store.getState() is RoomViewState.InteractiveHeightInput
        val skip = visualizing && !interactivePlaneHeight
        // The pointer is disabled only while it is enabled, so repeated calls write nothing.
        if (skip && targetController.pointerNode?.isEnabled == true) {
            targetController.pointerNode?.isEnabled = false
        }
        return skip
    }

    override fun undo() {
        // Leaving VirtualRoom removes the rendered extrude and its stored data before Undo(0) goes
        // to the reducer; other states use the base undo.
        if (store.getState() is RoomViewState.VirtualRoom) undoVirtualRoom()
        else super.undo()
    }

    /**
     * Saving is allowed only once the room is visualized.
     */
    override fun canSave() = store.getState() is RoomViewState.VirtualRoom

    override fun onMeasureClicked() {
        // The elevator's running height is committed to every shape, and wall selection is cleared
        // before the room is visualized.
        if (store.getState() is RoomViewState.InteractiveHeightInput) {
            val shapesSystem = systemsCoordinator.shapesSystem
            val height = extrudeElevator.currentHeight
            systemsCoordinator.extrudeSystem.deselectAllWalls()
            shapesSystem.setShapesHeight(height)
            onRoomVisualized()
        } else super.onMeasureClicked()
    }

    /**
     * A typed height skips dragging: the extrude is rendered at that height, and VisualizeRoom is
     * dispatched from its finished callback.
     */
    fun onHeightChosen(height: Float) {
        showExtrude(height) { onRoomVisualized() }
    }

    private fun undoVirtualRoom() {
        val extrudeSystem = systemsCoordinator.extrudeSystem
        extrudeSystem.removeExtrude()
        extrudeSystem.cleanupLastExtrudeData()
        store.dispatch(BaseIntent.Undo(0))
    }

    private fun showExtrudeIfNeeded(extrudeY: Float?) {
        if (extrudeY == null) return

        val height = extrudeElevator.calculateNewHeight(extrudeY)
        // An extrude is created only for a positive height and only when none is active; for
        // example, a height of 0 or less leaves the scene unchanged, and later moves reach the
        // elevator only.
        if (height > 0.0f)
            if (!systemsCoordinator.extrudeSystem.hasActiveExtrudes())
                showExtrude(height)
    }

    private fun showExtrude(height: Float, finishedCallback: () -> Unit = {}) {
        val shapesSystem = systemsCoordinator.shapesSystem
        shapesSystem.setShapesHeight(height)

        // The last shape entity receives the extrude, but the height is read from the first shape
        // in the list; `!!` throws if no entity exists.
        val roomEntity = shapesSystem.getLastShapeEntity()
        val room = shapesSystem.getShapesList()[0]
        val roomHeight = room.height

        systemsCoordinator.extrudeSystem.renderExtrudeForShape(roomEntity!!, roomHeight, finishedCallback)
    }

    private fun reactOnViewStateChanges() {
        store.viewStateLiveData.observeForever { state ->
            when (state) {
                is BaseViewState.NoShape -> reactOnNoShapeState()
                is BaseViewState.ShapeCreation -> reactOnShapeCreationState(state.numPoints)
                is BaseViewState.FinishedShape -> reactOnFinishedShapeState()
                is RoomViewState.InteractiveHeightInput -> reactOnInteractiveHeightInputState()
                else -> Unit
            }
        }
    }

    private fun reactOnFinishedShapeState() {
        movingSegmentVisualizer.disable()
    }

    private fun reactOnNoShapeState() {
        movingSegmentVisualizer.disable()
        customPlaneRenderer.isEnabled = true
        targetController.planeSwitchingEnabled = true
    }

    private fun reactOnShapeCreationState(numPoints: Int) {
        // At the first point, plane rendering and plane switching turn off; the segment visualizer
        // is enabled for every point count.
        if (numPoints == 1) {
            customPlaneRenderer.isEnabled = false
            targetController.planeSwitchingEnabled = false
        }

        movingSegmentVisualizer.enable()
    }

    private fun reactOnInteractiveHeightInputState() {
        customPlaneRenderer.isEnabled = true
        // Each shape gets vertical strips, which the extrude hit tester can then hit, and wall
        // refresh events are subscribed before targeting switches to the ceiling.
        systemsCoordinator.shapesSystem.allShapeEntities().forEach {
            systemsCoordinator.extrudeSystem.addVerticalPlaneStripsForShape(it)
        }
        systemsCoordinator.extrudeSystem.subscribeForRefreshWallEvents()
        targetController.planeMode = PlaneMode.HORIZONTAL_DOWNWARD
        planeHitTester.planeMode = PlaneMode.HORIZONTAL_DOWNWARD
    }

    private fun onRoomVisualized() {
        store.dispatch(RoomIntent.VisualizeRoom)
    }
}
