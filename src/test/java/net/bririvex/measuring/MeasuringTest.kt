/*
 * Drives the measuring view models through a Rig that owns an ARCore Session, an ArSceneView and
 * the latest Frame, and hands the view model callbacks for the screen size and the frame. Aiming
 * takes a new frame and calls onSceneUpdated, and a tap adds onMeasureClicked. State is read from
 * the view model's store after the main looper is idled. Saved measurements are read back with
 * getMeasurement and checked for lengths, area, height and type, or rendered under a plain Node so
 * their label texts can be read from the ViewRenderable views.
 */
package net.bririvex.measuring

import android.app.Application
import android.content.Context
import android.os.Bundle
import android.os.Looper
import android.widget.TextView
import com.google.ar.core.Frame
import com.google.ar.core.Session
import com.google.ar.sceneform.ArSceneView
import com.google.ar.sceneform.Node
import com.google.ar.sceneform.math.Vector3
import com.google.ar.sceneform.rendering.ViewRenderable
import com.google.ar.sceneform.ux.FootprintSelectionVisualizer
import com.google.ar.sceneform.ux.TransformationSystem
import java.io.File
import kotlin.math.abs
import kotlin.math.tan
import net.bririvex.measuring.ar.base.BaseViewState
import net.bririvex.measuring.ar.base.presenter.ArPlatformObjects
import net.bririvex.measuring.ar.base.presenter.MeasureViewModel
import net.bririvex.measuring.ar.base.presenter.SecondaryEvent
import net.bririvex.measuring.ar.polygons.presenter.MeasurePolygonsViewModel
import net.bririvex.measuring.ar.room.RoomIntent
import net.bririvex.measuring.ar.room.RoomViewState
import net.bririvex.measuring.ar.room.presenter.MeasureRoomViewModel
import net.bririvex.measuring.components.aabb
import net.bririvex.measuring.components.recentered
import net.bririvex.measuring.nodes.area.ScalableAreaLabelsRenderer
import net.bririvex.measuring.nodes.labels.BaseLabelNode
import net.bririvex.measuring.unitsettings.UnitSettings
import net.bririvex.measuring.unitsettings.extractUnitSettings
import net.bririvex.measuring.viewmeasure.MeasurementViewRenderer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * AR measuring through the measuring view models on the stand-in device: the session finds the
 * floor 1.4 m below the still camera, and "aiming" at a floor point means giving the view model a
 * screen whose centre is that point's pixel, as moving the phone would.
 */
@RunWith(RobolectricTestRunner::class)
class MeasuringTest {

    @get:Rule
    val tmp = TemporaryFolder()

    private val context: Context = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        // Meters are set first so labels read "1.00 m"; materials are made before any node needs
        // them, and idle lets their loading finish.
        useUnit("METERS")
        MaterialBuilder.initializeAllMaterials(context)
        idle()
    }

    /**
     * Sets the unit back to feet and inches. useUnit ignores extractUnitSettings' return value, so
     * the setting it changes outlives this test instance.
     */
    @After
    fun tearDown() = useUnit("FEET_AND_INCHES")

    /** A floor square 1 m by 1 m, 3 m to 4 m in front of the camera. */
    private val square = listOf(
        Vector3(-0.5f, FLOOR, -3f), Vector3(0.5f, FLOOR, -3f),
        Vector3(0.5f, FLOOR, -4f), Vector3(-0.5f, FLOOR, -4f)
    )

    @Test
    fun polygonMeasuredByTapsIsSavedAndReopensWithTheSameLengthsAndArea() {
        // The view model takes the Application that Robolectric's RuntimeEnvironment provides.
        val rig = Rig(MeasurePolygonsViewModel(context as Application))
        // Aiming alone adds no point, so the state stays NoShape.
        rig.aimAt(square[0])
        assertEquals(BaseViewState.NoShape, rig.state())

        square.forEach { rig.tapAt(it) }
        // Each tap aims at a corner and adds it, so four taps give ShapeCreation(4).
        assertEquals(BaseViewState.ShapeCreation(4), rig.state())
        // Aiming back at the first corner snaps to it, and the tap closes the polygon.
        rig.tapAt(square[0])
        assertTrue(rig.state() is BaseViewState.FinishedShape)
        // single() requires exactly one area label among the scene's nodes; a 1 m by 1 m square
        // gives 1.00 m2.
        val liveArea = areaTexts(rig.nodes()).single()
        assertEquals("Area: 1.00 m2", liveArea)

        assertTrue(rig.vm.canSave())
        val folder = File(tmp.root, "Project A")
        // The "Project A" folder does not exist yet, and the file is written as Kitchen.json
        // inside it.
        rig.vm.saveShapeToDevice(folder.path, "Kitchen")
        assertEquals(SecondaryEvent.FILE_SAVED, rig.vm.secondaryEventsLiveData.value)

        val reopened = getMeasurement(File(folder, "Kitchen.json").path)
        assertEquals("Kitchen", reopened.name)
        assertEquals(UnitSettings.serializableUnitValue(), reopened.units)
        // Each segment's start and end are float lists of x, y and z; their distances are the four
        // 1 m sides.
        val lengths = reopened.shapes.single().segments.map { dist(it.start, it.end) }
        assertEquals(4, lengths.size)
        lengths.forEach { assertEquals(1f, it, 0.01f) }
        // The reopened shape gets the same area label as the live one.
        val parent = Node()
        // The renderer's lambda supplies the context, and idle lets the label's view renderable
        // load before its text is read.
        ScalableAreaLabelsRenderer { context }.render(reopened.shapes.single(), parent)
        idle()
        assertEquals(liveArea, areaTexts(parent.children).single())
    }

    @Test
    fun roomGetsTheWallHeightChosenByHandAndIsSavedWithIt() {
        val rig = Rig(MeasureRoomViewModel(context as Application))
        rig.aimAt(square[0])
        square.forEach { rig.tapAt(it) }
        // finishShape closes the room from its four corners, with no second tap on the first
        // corner.
        rig.vm.finishShape()
        idle()
        assertTrue(rig.state() is BaseViewState.FinishedShape)
        // What the room screen dispatches: choose the height mode, then type the height.
        rig.vm.store.dispatch(RoomIntent.ChooseHeightMode)
        idle()
        rig.vm.store.dispatch(RoomIntent.ChooseHeightManually)
        idle()
        assertEquals(RoomViewState.ManualHeightInput, rig.state())
        (rig.vm as MeasureRoomViewModel).onHeightChosen(2.5f)
        idle()
        assertEquals(RoomViewState.VirtualRoom, rig.state())

        assertTrue(rig.vm.canSave())
        rig.vm.saveShapeToDevice(tmp.root.path, "Living room")
        val room = getMeasurement(File(tmp.root, "Living room.json").path).shapes.single()
        // The saved shape keeps 2.5 within 0.001 and the type "wall".
        assertEquals(2.5f, room.height, 0.001f)
        assertEquals("wall", room.type)
        // The 3D view recentres the room and keeps its height and type.
        val centered = getMeasurement(File(tmp.root, "Living room.json").path).recentered().shapes.single()
        // Comparing one pair checks height and type together, and here the height must match
        // exactly.
        assertEquals(2.5f to "wall", centered.height to centered.type)
        // The room is closed: four walls back to the first corner.
        assertEquals(4, room.segments.size)
        // The last wall ends where the first begins.
        assertEquals(room.segments.first().start, room.segments.last().end)
    }

    @Test
    fun savedMeasurementLoadsInThe3dView() {
        val measurementFile = File(tmp.root, "Plan.json")
        val rig = Rig(MeasurePolygonsViewModel(context as Application))
        rig.aimAt(square[0])
        square.forEach { rig.tapAt(it) }
        rig.tapAt(square[0])
        rig.vm.saveShapeToDevice(tmp.root.path, "Plan")

        // As ViewMeasureActivity.renderScene does: read, recentre and render under one node.
        val measurement = getMeasurement(measurementFile.path)
        // recentered moves the shapes around the origin, while aabb is taken from the original
        // measurement, not the recentred one.
        val centered = measurement.recentered()
        val parent = Node()
        // initializeWhiteMaterial runs again and is idled before rendering, so the renderer's
        // material is ready.
        MaterialBuilder.initializeWhiteMaterial(context)
        idle()
        MeasurementViewRenderer({ null }, measurement.aabb).renderMeasurement({ context }, centered, parent)
        idle()

        // Corner markers are taken to be the nodes that have a renderable and are not labels.
        val corners = parent.children.filter { it.renderable != null && it !is BaseLabelNode }.map { it.worldPosition }
        assertTrue(corners.isNotEmpty())
        // Recentred: the square lies around the origin.
        corners.forEach { assertTrue(abs(it.x) <= 0.51f && abs(it.z) <= 0.51f) }
        // One of the length labels reads 1.00 m, the side of the square.
        assertTrue(lengthTexts(parent.children).contains("1.00 m"))
    }

    @Test
    fun unitSettingsChangeTheLengthLabels() {
        // Each call sets the unit first and builds a new rig, then measures one 1 m segment from
        // square[0] to square[1] and returns every length label.
        val shapeIn = { unit: String ->
            useUnit(unit)
            val rig = Rig(MeasurePolygonsViewModel(context as Application))
            rig.aimAt(square[0])
            rig.tapAt(square[0])
            rig.tapAt(square[1])
            lengthTexts(rig.nodes())
        }
        // In meters the segment's label is "1.00 m".
        shapeIn("METERS").let { assertTrue(it.toString(), it.contains("1.00 m")) }
        // 1 m is 3 ft 3.37 in; the aim is good to a few millimetres, so only the feet and whole inches are fixed.
        shapeIn("FEET_AND_INCHES").let { labels -> assertTrue(labels.toString(), labels.any { it.startsWith("3' 3") && it.endsWith("\"") }) }
    }

    @Test
    fun undoRemovesTheLastPointAndReopensAFinishedShape() {
        val rig = Rig(MeasurePolygonsViewModel(context as Application))
        rig.aimAt(square[0])
        // Three corners are added, then undo takes back the third, leaving two.
        square.take(3).forEach { rig.tapAt(it) }
        rig.vm.undo()
        idle()
        assertEquals(BaseViewState.ShapeCreation(2), rig.state())

        // square[2] was undone, so it is tapped again before the last corner and the closing tap.
        rig.tapAt(square[2])
        rig.tapAt(square[3])
        rig.tapAt(square[0])
        assertTrue(rig.state() is BaseViewState.FinishedShape)
        rig.vm.undo()
        idle()
        // The closing point is taken back: the polygon is open again with its four corners.
        assertEquals(BaseViewState.ShapeCreation(4), rig.state())
        // With the shape open again there is no finished shape to save.
        assertFalse(rig.vm.canSave())
    }

    @Test
    fun roomWithTooFewCornersIsNotClosed() {
        val rig = Rig(MeasureRoomViewModel(context as Application))
        rig.aimAt(square[0])
        rig.tapAt(square[0])
        rig.tapAt(square[1])
        rig.vm.finishShape()
        idle()
        // Two corners are too few to close, so the shape stays open with two points and nothing
        // can be saved.
        assertEquals(BaseViewState.ShapeCreation(2), rig.state())
        assertFalse(rig.vm.canSave())
    }

    @Test
    fun polygonSavedWhileAnotherIsOpenKeepsOnlyFinishedShapes() {
        val rig = Rig(MeasurePolygonsViewModel(context as Application))
        rig.aimAt(square[0])
        square.forEach { rig.tapAt(it) }
        rig.tapAt(square[0])
        // A second polygon is started but not finished.
        rig.tapAt(Vector3(-0.5f, FLOOR, -3.5f))
        rig.tapAt(Vector3(0.5f, FLOOR, -3.5f))
        assertTrue(rig.vm.canSave())
        rig.vm.saveShapeToDevice(tmp.root.path, "Two")
        // Only the closed square is written to the file.
        assertEquals(1, getMeasurement(File(tmp.root, "Two.json").path).shapes.size)
    }

    // --- helpers -------------------------------------------------------------------------------

    private inner class Rig(val vm: MeasureViewModel) {
        /**
         * Display geometry with rotation 0 and a 2000 by 2000 screen, so the starting aim (1000,
         * 1000) is its centre.
         */
        private val session = Session(context).apply {
            setDisplayGeometry(0, SIZE, SIZE)
            resume()
        }
        /**
         * The scene view runs this session; the view model gets its scene and plane renderer
         * below.
         */
        private val view = ArSceneView(context).apply { setupSession(session) }
        /**
         * aim starts at the centre of the screen.
         */
        private var aim = SIZE / 2f to SIZE / 2f
        private var frame: Frame = session.update()

        init {
            // A new frame is taken just before init, so the view model's first frame is the latest
            // one.
            frame = session.update()
            // The screen-size callback returns twice the aim, so the screen's centre is exactly
            // the aim; for square[0], aim (711, 1808) reports a 1422 by 3616 screen. The frame
            // callback returns whichever frame was taken last.
            vm.init(
                ArPlatformObjects(
                    view.scene,
                    TransformationSystem(context.resources.displayMetrics, FootprintSelectionVisualizer()),
                    view.planeRenderer
                ),
                { (2 * aim.first).toInt() to (2 * aim.second).toInt() },
                { frame },
                { null }
            )
        }

        fun aimAt(point: Vector3) {
            // A new frame followed by onSceneUpdated makes the view model read the centre again,
            // so its cursor moves to the point.
            aim = pixelOf(point)
            frame = session.update()
            vm.onSceneUpdated(context)
            idle()
        }

        fun tapAt(point: Vector3) {
            aimAt(point)
            // The point is added where the cursor last was, so aimAt must run first.
            vm.onMeasureClicked()
            idle()
        }

        fun state() = vm.store.getState()

        /**
         * Only the scene's direct children are returned; callers search deeper through
         * collectNodes.
         */
        fun nodes(): List<Node> = view.scene.children
    }

    /** The pixel of a world point for the stand-in camera (at the origin, looking along -Z, 60 degrees high). */
    private fun pixelOf(p: Vector3): Pair<Float, Float> {
        // Pinhole projection, with 30 degrees as half the 60-degree field. For square[0] = (-0.5,
        // -1.4, -3): x = (-0.5 / 3 / 0.577 + 1) * 1000 ≈ 711 and y = (1 - (-1.4 / 3) / 0.577) *
        // 1000 ≈ 1808, below the centre because the floor is under the camera.
        val tanHalf = tan(Math.toRadians(30.0)).toFloat()
        val x = (p.x / -p.z / tanHalf + 1f) * SIZE / 2f
        // Screen y grows downward, so the world ratio is subtracted; one tanHalf serves both axes
        // because the screen is square.
        val y = (1f - p.y / -p.z / tanHalf) * SIZE / 2f
        return x to y
    }

    /**
     * Points are lists whose first three entries are x, y and z.
     */
    private fun dist(a: List<Float>, b: List<Float>) =
        Vector3(a[0] - b[0], a[1] - b[1], a[2] - b[2]).length()

    /**
     * Walks all nodes depth-first and keeps only the Android views of view renderables.
     */
    private fun viewsOf(nodes: List<Node>) =
        collectNodes(nodes).mapNotNull { (it.renderable as? ViewRenderable)?.view }

    /**
     * An area label is found through the R.id.area TextView inside its view.
     */
    private fun areaTexts(nodes: List<Node>) =
        viewsOf(nodes).mapNotNull { it.findViewById<TextView>(R.id.area)?.text?.toString() }

    /**
     * A length label's view is itself a TextView.
     */
    private fun lengthTexts(nodes: List<Node>) =
        viewsOf(nodes).mapNotNull { (it as? TextView)?.text?.toString() }

    /**
     * Each node comes before its descendants.
     */
    private fun collectNodes(nodes: List<Node>): List<Node> = nodes.flatMap { listOf(it) + collectNodes(it.children) }

    private fun useUnit(unit: String) {
        Bundle().apply { putString("measurementUnit", unit) }.extractUnitSettings()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    companion object {
        // Screen side in pixels, shared by the session and pixelOf.
        private const val SIZE = 2000
        // Height of the floor the session finds, 1.4 m below the camera.
        private const val FLOOR = -1.4f
    }
}
