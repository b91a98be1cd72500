/*
 * Configures the polygon variant of the measuring view model. It supplies a store driven by
 * PolygonsReducer that starts in SeekingPlane, and it builds the ShapeCreator that shares that
 * store. After the base init, it subscribes to state changes to toggle the moving segment
 * visualizer and the custom plane renderer. canSave reads the current store state to decide
 * whether saving is possible.
 */
package net.bririvex.measuring.ar.polygons.presenter

import android.app.Application
import android.view.SurfaceView
import com.google.ar.core.Anchor
import com.google.ar.core.Frame
import com.google.ar.core.HitResult
import com.google.ar.sceneform.Scene
import net.bririvex.architecture.mvi.StoreImpl
import net.bririvex.measuring.ar.ShapeCreator
import net.bririvex.measuring.ar.TargetController
import net.bririvex.measuring.ar.base.BaseViewState
import net.bririvex.measuring.ar.base.BaseViewState.FinishedShape
import net.bririvex.measuring.ar.base.BaseViewState.NoShape
import net.bririvex.measuring.ar.base.BaseViewState.ShapeCreation
import net.bririvex.measuring.ar.base.presenter.ArPlatformObjects
import net.bririvex.measuring.ar.base.presenter.MeasureViewModel
import net.bririvex.measuring.ar.polygons.PolygonsReducer
import net.bririvex.measuring.ecs.systems.ShapesSystem
import net.bririvex.measuring.utils.PlaneMode

class MeasurePolygonsViewModel(application: Application) : MeasureViewModel(application) {

    /**
     * Polygons may lie on floors or walls, so both plane orientations are searched.
     */
    override val defaultPlaneMode: PlaneMode = PlaneMode.HORIZONTAL_AND_VERTICAL

    override fun provideStore(): StoreImpl =
        StoreImpl(
            reducer = PolygonsReducer(),
            initialViewState = BaseViewState.SeekingPlane
        )

    override fun provideShapeCreator(
        shapesSystem: ShapesSystem,
        scene: Scene,
        targetController: TargetController,
        getAnchorFromHitResult: (HitResult) -> Anchor?
    ): ShapeCreator {

        // provideContext is a lambda, so the application is fetched on each call instead of being
        // stored in the creator.
        return ShapeCreator(
            store = store,
            shapesSystem = shapesSystem,
            scene = scene,
            targetController = targetController,
            provideContext = { getApplication<Application>() },
            getAnchorFromHitResult = getAnchorFromHitResult
        )
    }

    override fun init(
        arPlatformObjects: ArPlatformObjects,
        provideScreenSize: () -> Pair<Int, Int>,
        provideCurrentFrame: () -> Frame,
        provideSurfaceView: () -> SurfaceView?
    ) {
        super.init(arPlatformObjects, provideScreenSize, provideCurrentFrame, provideSurfaceView)
        // Each call to init registers one more forever observer, so init should run once per view
        // model.
        reactOnViewStateChanges()
    }

    private fun reactOnViewStateChanges() {
        // observeForever has no lifecycle owner, so this observer stays registered after views go
        // away. LiveData also delivers the current value on subscription, so the current state is
        // applied at once.
        store.viewStateLiveData.observeForever { state ->
            when {
                state is NoShape -> reactOnNoShapeState()
                state is ShapeCreation -> reactOnShapeCreationState()
                state is FinishedShape -> reactOnFinishedShapeState()
            }
        }
    }

    private fun reactOnFinishedShapeState() {
        movingSegmentVisualizer.disable()
        customPlaneRenderer.isEnabled = true
    }

    /**
     * While a shape is being built, the moving segment is shown and plane rendering is hidden;
     * NoShape and FinishedShape reverse both.
     */
    private fun reactOnShapeCreationState() {
        movingSegmentVisualizer.enable()
        customPlaneRenderer.isEnabled = false
    }

    private fun reactOnNoShapeState() {
        movingSegmentVisualizer.disable()
        customPlaneRenderer.isEnabled = true
    }

    /**
     * During ShapeCreation, saving is allowed only when the shapes system already holds at least
     * one shape.
     */
    override fun canSave(): Boolean =
        when (store.getState()) {
            is FinishedShape -> true
            is ShapeCreation -> systemsCoordinator.shapesSystem.hasAnyShapes()
            else -> false
        }
}
