/*
 * Drives SceneformActivity under Robolectric: a small box model file is written to a temporary
 * folder and opened through the "filePath" extra. The scene's main-looper frames are then run with
 * frames and tap until the floor is found. Before each test the global switches and the upload
 * callback on ResourceProvider are set, and after it the callback is reset, so uploads land only
 * in this test's list. The last two tests skip the activity's own loading and feed objects
 * straight into a SceneFormScene, checking when it asks the user about too many instances and what
 * the reduced load keeps.
 */
package net.bririvex.ar

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.ar.sceneform.AnchorNode
import com.google.ar.sceneform.ArSceneView
import com.google.ar.sceneform.math.Vector3
import java.io.File
import java.time.Duration
import net.bririvex.ar.bridge.ResourceProvider
import net.bririvex.ar.ecs.SystemsCoordinator
import net.bririvex.ar.ecs.entities.InstanceEntity
import net.bririvex.ar.nodes.VwTransformableNode
import net.bririvex.ar.vgx.BuildRenderablePipelineListener
import net.bririvex.ar.vgx.SceneFormScene
import net.bririvex.utils.TrampolineSchedulers
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

/**
 * The AR model viewer: a model file opened in SceneformActivity is placed where the floor the
 * device found is tapped, screenshots are saved beside the model and handed to the upload, and a
 * model with too many objects lets the user open part of it.
 */
@RunWith(RobolectricTestRunner::class)
class SceneformActivityTest {

    @get:Rule
    val schedulers = TrampolineSchedulers(computation = true)

    @get:Rule
    val folder = TemporaryFolder()

    private val context: Context by lazy { RuntimeEnvironment.getApplication() }
    /**
     * Each call of the upload callback appends its file and directory string; the tests use
     * single() so that exactly one upload is required.
     */
    private val uploads = mutableListOf<Pair<File, String>>()

    @Before
    fun setUp() {
        ResourceProvider.isRecordingEnabled = true
        ResourceProvider.isSharedModel = false
        // ResourceProvider holds these values as global state, so every test sets them again
        // rather than relying on what an earlier test left.
        ResourceProvider.uploadAction = { file, directory -> uploads.add(file to directory) }
    }

    @After
    fun tearDown() {
        // The no-op lambda drops the reference to this instance's uploads list, so no later test
        // or activity appends into it.
        ResourceProvider.uploadAction = { _, _ -> }
    }

    /** A 0.5 m box standing on its base, in the stubs' mesh format (the stand-in's model files). */
    private fun boxModel(): File = File(folder.newFolder("Models"), "box.sfb").apply {
        // Eight vertices: indices 0 to 3 are the base square at height 0 and 4 to 7 the top at
        // 0.5, each 0.5 m wide. The four faces are two triangles on the base and two on the top.
        // newFolder fails if Models already exists, so a test can call boxModel only once.
        writeText(
            """
            o box
            m 1 0.8 0.2 0.2 1
            v -0.25 0 -0.25
            v 0.25 0 -0.25
            v 0.25 0 0.25
            v -0.25 0 0.25
            v -0.25 0.5 -0.25
            v 0.25 0.5 -0.25
            v 0.25 0.5 0.25
            v -0.25 0.5 0.25
            f 0 1 2
            f 0 2 3
            f 4 6 5
            f 4 7 6
            """.trimIndent()
        )
    }

    private fun open(model: File): ActivityController<SceneformActivity> {
        // The activity reads the model path from the "filePath" extra; setup() takes it through
        // create, start, resume and visible before the test touches it.
        val intent = Intent(context, SceneformActivity::class.java).putExtra("filePath", model.path)
        return Robolectric.buildActivity(SceneformActivity::class.java, intent).setup()
    }

    /**
     * Only AnchorNode children are counted, so other scene children never change the anchor count.
     */
    private fun anchors(sceneView: ArSceneView) = sceneView.scene.children.filterIsInstance<AnchorNode>()

    @Test
    fun aTapOnTheFoundFloorPlacesTheModelThereOnce() {
        val activity = open(boxModel()).get()
        val sceneView = activity.provideVwFragment().arSceneView
        // 200 ms of frames lets the session find the floor and lays out the view, so its width is
        // positive.
        frames(200)
        assertTrue(sceneView.width > 0)

        // Below the middle of the screen the camera looks down onto the floor, 1.4 m below it.
        tap(sceneView, sceneView.width / 2f, sceneView.height * 0.8f)

        // single() fails unless exactly one anchor was placed.
        val anchor = anchors(sceneView).single()
        val position = anchor.worldPosition
        // The anchor lies on the floor plane, 1.4 m below the camera, and more than 1 m in front
        // of it along -Z.
        assertEquals(-1.4f, position.y, 1e-3f)
        assertTrue(position.z < -1f)
        // The anchor holds one transformable wrapper, selected once it is placed, whose children
        // carry exactly one renderable.
        val wrapper = anchor.children.single() as VwTransformableNode
        assertTrue(wrapper.isSelected)
        assertNotNull(wrapper.children.mapNotNull { it.renderable }.single())
        // The scale label starts at 100%.
        assertEquals("100%", activity.findViewById<TextView>(R.id.scaleView).text.toString())

        // A second floor tap elsewhere must not add a second anchor, because the model is placed
        // only once.
        tap(sceneView, sceneView.width / 3f, sceneView.height * 0.9f)
        assertEquals(1, anchors(sceneView).size)
    }

    @Test
    fun aTapOnTheCeilingOrBeforeTheFloorIsFoundPlacesNothing() {
        val activity = open(boxModel()).get()
        val sceneView = activity.provideVwFragment().arSceneView
        // No frames have run yet, so the floor is not found and this tap places nothing.
        tap(sceneView, sceneView.width / 2f, sceneView.height * 0.8f)
        assertEquals(0, anchors(sceneView).size)

        frames(200)
        // At 10% of the height the tap is above the screen's middle, so its ray points upward and
        // never meets the floor below.
        tap(sceneView, sceneView.width / 2f, sceneView.height * 0.1f)
        assertEquals(0, anchors(sceneView).size)
    }

    @Test
    fun theScreenshotButtonSavesAPictureBesideTheModelAndQueuesItForUpload() {
        val model = boxModel()
        val activity = open(model).get()
        val sceneView = activity.provideVwFragment().arSceneView
        frames(200)
        // The model is placed first, as in the tap test.
        tap(sceneView, sceneView.width / 2f, sceneView.height * 0.8f)

        val button = activity.findViewById<View>(R.id.screenshotButton)
        // The point (10, 10) is in the button's own coordinates; tap also runs 400 ms of frames so
        // the capture can finish.
        tap(button, 10f, 10f)

        // Exactly one upload is expected. Its directory is the folder holding the model file, and
        // its name starts with the model's base name box followed by an underscore.
        val (file, directory) = uploads.single()
        assertEquals(model.parentFile, File(directory))
        assertTrue(file.name.startsWith("box_") && file.name.endsWith(".jpg"))
        assertTrue(file.length() > 0)
    }

    @Test
    fun withRecordingOffThereAreNoCaptureButtons() {
        ResourceProvider.isRecordingEnabled = false
        val activity = open(boxModel()).get()
        // With isRecordingEnabled false the whole capture container is GONE.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.screenCaptureContainer).visibility)
    }

    /** Sends the objects to the scene as the model loader does, each with the given instance count. */
    private fun sceneWith(coordinator: SystemsCoordinator, listener: BuildRenderablePipelineListener, vararg instances: Int) =
        SceneFormScene(File(folder.root, "m.vgx").path, listener, coordinator, folder.root.path).apply {
            // Each count makes one object, named object0, object1 and so on, with one triangle
            // mesh part. For each object the calls run in the order begin, part, instances, end.
            instances.forEachIndexed { index, count ->
                beginObject("object$index")
                meshPart(floatArrayOf(0f, 0f, 0f, 1f, 0f, 0f, 0f, 1f, 0f), floatArrayOf(0f, 0f, 1f, 0f, 0f, 1f, 0f, 0f, 1f),
                    intArrayOf(0, 1, 2), floatArrayOf(0f, 0f, 1f, 0f, 0f, 1f), floatArrayOf(0.5f, 0.5f, 0.5f, 1f), "", 0, true, true, false)
                // The array holds count 4x4 matrices of 16 floats each. An index whose place
                // within its matrix (it % 16) is 0, 5, 10 or 15 gets 1, which fills the diagonal,
                // so every instance is the identity.
                instances(FloatArray(16 * count) { if (it % 16 % 5 == 0) 1f else 0f })
                endObject()
            }
        }

    @Test
    fun overAThousandInstancesTheUserChoosesAndPartKeepsTheLeadingObjectsThatFit() {
        val coordinator = SystemsCoordinator(1)
        var asked: SceneFormScene? = null
        val built = mutableListOf<RenderableContainer>()
        val listener = object : BuildRenderablePipelineListener {
            override fun onAllRenderablesBuiltFromVGX(containers: List<RenderableContainer>) { built.addAll(containers) }
            override fun onUserActionNeededTooManyObjects(sceneformScene: SceneFormScene) { asked = sceneformScene }
        }
        // 600 + 300 + 200 = 1100 instances in total.
        val scene = sceneWith(coordinator, listener, 600, 300, 200)

        // With 1100 instances, onSceneLoaded hands the scene to the listener for a decision and
        // builds nothing yet.
        scene.onSceneLoaded(context)
        assertNotNull(asked)
        assertTrue(built.isEmpty())

        // The activity here only hosts the dialog; its box model plays no part in the scene under
        // test.
        val activity = open(boxModel()).get()
        // The first callback loads everything, and the second loads the reduced model.
        activity.showTooManyObjectsDialog({ scene.loadModelInSceneform(context) }, { scene.loadReducedModelInSceneform(context) })
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // The asserts below show that the positive button leads to the reduced load.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // 50 ms of frames lets the build finish.
        frames(50)

        // The reduced model keeps leading objects while the running total stays within a thousand.
        // object0 gives 600 and object1 brings it to 900; object2's 200 would make 1100, so
        // object2 and its instances are dropped.
        assertEquals(listOf("object0", "object1"), built.map { it.objectId })
        // object0 keeps all 600 of its instances.
        assertEquals(600, coordinator.getInstanceEntitiesForObject("object0").size)
        assertTrue(coordinator.getInstanceEntitiesForObject("object2").isEmpty())
    }

    @Test
    fun aThousandInstancesLoadWithoutAsking() {
        var asked = false
        val built = mutableListOf<RenderableContainer>()
        val listener = object : BuildRenderablePipelineListener {
            override fun onAllRenderablesBuiltFromVGX(containers: List<RenderableContainer>) { built.addAll(containers) }
            override fun onUserActionNeededTooManyObjects(sceneformScene: SceneFormScene) { asked = true }
        }
        // 999 + 1 = 1000 instances. Exactly a thousand is not over the limit, so both objects load
        // without the listener being asked.
        sceneWith(SystemsCoordinator(1), listener, 999, 1).onSceneLoaded(context)
        frames(50)
        assertFalse(asked)
        assertEquals(2, built.size)
    }
}

/** Lets the AR scene run for a while (its frames come from the main looper). */
fun frames(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

/** A finger tap at a point of the view, then time for the scene to answer it. */
fun tap(view: View, x: Float, y: Float) {
    // Both events share one downTime, and the up event is stamped 50 ms after the down, at the
    // same point.
    val down = SystemClock.uptimeMillis()
    view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0))
    view.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, y, 0))
    // 400 ms of frames lets the scene handle the tap and whatever it starts, such as placing an
    // anchor or saving a screenshot.
    frames(400)
}
