/*
 * Drives VGMViewerActivity from start to finish under Robolectric, using the model files in the
 * stub server's seed folder, and checks each result through JNILibrary's getters for objects,
 * layers, camera, projection and view mode. Each test opens a file through open(), which sets the
 * device's OpenGL ES version before setup and then drains the main looper. Work on the io
 * scheduler runs inline, while other background work is awaited by waitFor, which polls and drains
 * the looper in turn. The drawer helpers build group and child rows straight from the
 * DrawerAdapter, so tests can read titles and click rows without scrolling the list.
 */
package net.bririvex.vgm

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.pm.ConfigurationInfo
import android.os.Looper
import android.os.SystemClock
import android.preference.PreferenceManager
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.ExpandableListView
import android.widget.ListView
import android.widget.RadioButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import org.robolectric.RuntimeEnvironment
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.io.RandomAccessFile
import java.nio.file.Files
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream
import net.bririvex.utils.NomadConstants
import net.bririvex.vgm.slidingdrawer.DrawerAdapter
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class VGMViewerActivityTest {

    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * A path relative to the working directory of the test run; tests open copies of these samples
     * in temporary folders, or zips built from them, rather than the seed files themselves.
     */
    private val seed = File("stubs/server/seed/files/samples")

    @Before
    fun runIoWorkInline() {
        // With the trampoline handler, work scheduled on the io scheduler runs on the calling
        // thread before the call returns; the @After method resets it so other test classes get
        // the normal schedulers.
        RxJavaPlugins.setIoSchedulerHandler { Schedulers.trampoline() }
    }

    @After
    fun reset() {
        RxJavaPlugins.reset()
    }

    /** Starts the viewer as the file list does, on a device with the given OpenGL ES version. */
    private fun open(path: String, glEsVersion: Int = 0x30000): ActivityController<VGMViewerActivity> {
        // The class is loaded by the name the file list uses, and the path goes in the "vwg"
        // extra.
        val intent = Intent(context, Class.forName(NomadConstants.VGM_ACTIVITY_CLASS_FULL_NAME)).putExtra("vwg", path)
        val controller = Robolectric.buildActivity(VGMViewerActivity::class.java, intent)
        val am = controller.get().getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // This is set between buildActivity and setup so it is in place when onCreate runs;
        // reqGlEsVersion keeps the major version in the upper 16 bits and the minor in the lower,
        // so 0x30000 is 3.0 and 0x20000 is 2.0.
        shadowOf(am).setDeviceConfigurationInfo(ConfigurationInfo().apply { reqGlEsVersion = glEsVersion })
        controller.setup()
        idle()
        return controller
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Waits for the viewer's worker threads. */
    private fun waitFor(condition: () -> Boolean) {
        // A 5-second deadline, after which the assertion fails with "timed out" instead of the
        // test hanging.
        val end = System.currentTimeMillis() + 5000
        while (!condition()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            Thread.sleep(10)
            // Each round drains the main looper, so results that worker threads post back to the
            // main thread are applied before the condition is checked again.
            idle()
        }
    }

    private fun copy(file: File): String {
        val dir = Files.createTempDirectory("vgm").toFile()
        // copyTo throws if the target exists, so a new folder for each call lets tests copy the
        // same sample again.
        return file.copyTo(File(dir, file.name)).absolutePath
    }

    private fun drawer(activity: VGMViewerActivity) = activity.findViewById<ExpandableListView>(R.id.right_drawer)

    private fun adapter(activity: VGMViewerActivity) = drawer(activity).expandableListAdapter as DrawerAdapter

    /**
     * With no view to reuse, each call inflates a new row, so the text reflects the adapter's
     * state at the time of the call.
     */
    private fun groupTitle(activity: VGMViewerActivity, group: Int) =
        adapter(activity).getGroupView(group, false, null, drawer(activity)).findViewById<TextView>(R.id.lblListHeader).text.toString()

    private fun child(activity: VGMViewerActivity, group: Int, position: Int): View =
        adapter(activity).getChildView(group, position, false, null, drawer(activity))

    private fun childText(activity: VGMViewerActivity, group: Int, position: Int) =
        child(activity, group, position).findViewById<TextView>(R.id.lblListItem).text.toString()

    @Test
    fun opensTheSampleHouseAndListsItsLayersViewsAndCamerasInTheDrawer() {
        val activity = open(copy(File(seed, "internal/s3/Sample Files/Sample house.vwg"))).get()

        assertEquals("Sample house", activity.title.toString())
        assertEquals(listOf("slab", "walls", "roof"), JNILibrary.getObjectIds())
        // Child 0 of group 0 is the header row with the all-layers radio buttons (used below), so
        // the layers are children 1 and 2 and the count in the title, 2, leaves the header out.
        assertEquals("Design Layers (2)", groupTitle(activity, 0))
        assertEquals("Saved Views (1)", groupTitle(activity, 1))
        assertEquals("Renderworks Cameras (1)", groupTitle(activity, 2))
        assertEquals("Ground Floor", childText(activity, 0, 1))
        assertEquals("Roof", childText(activity, 0, 2))
        assertEquals("Plan without roof", childText(activity, 1, 0))
        assertEquals("Garden", childText(activity, 2, 0))
        // The model opens with the file's first camera, and no "no 3D model" dialog.
        assertArrayEquals(doubleArrayOf(4.0, -14.0, 9.0), JNILibrary.getCamera().eye, 1e-6)
        assertNull(activity.supportFragmentManager.findFragmentByTag("No3DModelDialogFragment"))
    }

    @Test
    fun layerClicksSavedViewsAndCamerasReachTheEngine() {
        val activity = open(copy(File(seed, "internal/s3/Sample Files/Sample house.vwg"))).get()

        // A click on a layer row steps it Visible -> Grayed -> Invisible.
        child(activity, 0, 2).performClick()
        // Layer 11 is the one the Roof row (child 2) drives; in the engine's codes seen here, 0 is
        // visible, 2 grayed and 3 invisible.
        assertEquals(2, JNILibrary.getLayerVisibility(11))
        child(activity, 0, 2).performClick()
        assertEquals(3, JNILibrary.getLayerVisibility(11))
        assertFalse(JNILibrary.isObjectVisible("roof"))
        // Only the objects on the hidden layer are hidden: the roof goes, the walls stay.
        assertTrue(JNILibrary.isObjectVisible("walls"))

        // The header's radio buttons set every layer at once.
        (child(activity, 0, 0).findViewById<RadioButton>(R.id.visibility_radio_group_visible)).isChecked = true
        assertEquals(0, JNILibrary.getLayerVisibility(11))
        assertTrue(JNILibrary.isObjectVisible("roof"))

        // The saved view brings its camera (orthogonal) and its layer visibilities.
        child(activity, 1, 0).performClick()
        // The saved view is applied off the main thread, so both its camera and its layer states
        // are polled rather than read at once.
        waitFor { JNILibrary.getCamera().eye.contentEquals(doubleArrayOf(4.0, 3.0, 20.0)) }
        waitFor { JNILibrary.getLayerVisibility(11) == 3 }
        val view = JNILibrary.getCamera()
        assertArrayEquals(doubleArrayOf(4.0, 3.0, 0.0), view.center, 1e-6)
        assertArrayEquals(doubleArrayOf(0.0, 1.0, 0.0), view.up, 1e-6)
        assertEquals(40.0, view.fov, 1e-6)
        // Projection 0 is the orthogonal one and 1 (below) is perspective; layer 10 stays at 0
        // because the view leaves it visible.
        assertEquals(0, JNILibrary.getProjection())
        assertEquals(0, JNILibrary.getLayerVisibility(10))
        assertFalse(JNILibrary.isObjectVisible("roof"))

        // A Renderworks camera switches to perspective.
        child(activity, 2, 0).performClick()
        waitFor { JNILibrary.getCamera().eye.contentEquals(doubleArrayOf(-6.0, -8.0, 1.7)) }
        assertEquals(1, JNILibrary.getProjection())
    }

    @Test
    fun walkthroughShowsTheJoystickWhichTurnsTheView() {
        val activity = open(copy(File(seed, "internal/s3/Sample Files/Sample house.vwg"))).get()
        val joystick = activity.findViewById<JoystickView>(R.id.joystick)
        assertEquals(View.GONE, joystick.visibility)

        val toolbar = activity.findViewById<VGMToolbar>(R.id.toolbar_cont)
        activity.onOptionsItemSelected(toolbar.getMenuItem(R.id.action_check_walkthrough))
        assertEquals(View.VISIBLE, joystick.visibility)
        assertEquals(VGMEnums.ViewMode.VIEW_MODE_WALKTHROUGH.ordinal, JNILibrary.getViewMode())

        // Laying it out as 200 by 200 puts the centre at (100, 100), so a touch at x = 200 is the
        // knob fully to the right; with no layout the view would have no size to map touches
        // against.
        joystick.layout(0, 0, 200, 200)
        val before = JNILibrary.getCamera()
        val now = SystemClock.uptimeMillis()
        // Knob pushed fully right: the view turns right around the eye, which stays put.
        joystick.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 200f, 100f, 0))
        // The camera is read right after ACTION_DOWN, so a single down event turns the view at
        // once, without a move event or a wait.
        val after = JNILibrary.getCamera()
        assertArrayEquals(before.eye, after.eye, 1e-9)
        val dirBefore = DoubleArray(3) { before.center[it] - before.eye[it] }
        val dirAfter = DoubleArray(3) { after.center[it] - after.eye[it] }
        // Turning right about +z makes the cross product of old and new direction point down.
        assertTrue(dirBefore[0] * dirAfter[1] - dirBefore[1] * dirAfter[0] < 0)
        // An unchanged vertical part of the direction means the turn is pure yaw, with no tilt.
        assertEquals(dirBefore[2], dirAfter[2], 1e-9)
    }

    @Test
    fun theOptionsPanelInvertsTheJoysticksYAndResetsTheView() {
        val activity = open(copy(File(seed, "internal/s3/Sample Files/Sample house.vwg"))).get()
        val toolbar = activity.findViewById<VGMToolbar>(R.id.toolbar_cont)
        val joystick = activity.findViewById<JoystickView>(R.id.joystick)
        activity.onOptionsItemSelected(toolbar.getMenuItem(R.id.action_check_walkthrough))
        joystick.layout(0, 0, 200, 200)

        // The overflow item toggles the toolbar's own options panel rather than a system menu.
        activity.onOptionsItemSelected(toolbar.getMenuItem(R.id.overflow))
        assertTrue(toolbar.isOptionsMenuShown)
        val list = activity.findViewById<ListView>(R.id.menu_list)
        // Each row is inflated by the adapter's getView, and its title is read from the standard
        // text1 view.
        val titles = (0 until list.adapter.count).map { list.adapter.getView(it, null, list).findViewById<TextView>(android.R.id.text1).text.toString() }
        assertEquals(listOf("Reset view", "Invert Y axis"), titles)

        list.adapter.getView(1, null, list).performClick()
        // The Invert Y row writes the pref_invert_y flag into the default shared preferences.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean(activity.getString(R.string.pref_invert_y), false))
        val start = JNILibrary.getCamera()
        val now = SystemClock.uptimeMillis()
        // Knob pushed up: with Y inverted the view tilts down.
        joystick.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100f, 0f, 0))
        val tilted = JNILibrary.getCamera()
        assertTrue(tilted.center[2] - tilted.eye[2] < start.center[2] - start.eye[2])

        list.adapter.getView(0, null, list).performClick()
        // Reset runs off the main thread; the centre must equal exactly the one captured before
        // the tilt.
        waitFor { JNILibrary.getCamera().center.contentEquals(start.center) }

        activity.onBackPressed()
        // Back closes the open options panel first and does not finish the activity.
        assertFalse(toolbar.isOptionsMenuShown)
        assertFalse(activity.isFinishing)
    }

    @Test
    fun resetViewGivesTheLayersTheirOpeningVisibilitiesAndClearsTheHeadersChoice() {
        val house = File(Files.createTempDirectory("vgm").toFile(), "Sample house.vwg")
        ZipFile(File(seed, "internal/s3/Sample Files/Sample house.vwg")).use { zip ->
            ZipOutputStream(house.outputStream()).use { out ->
                for (entry in zip.entries().toList()) {
                    // A new entry made from the name alone lets ZipOutputStream work out the size
                    // and CRC of the rewritten data itself.
                    out.putNextEntry(ZipEntry(entry.name))
                    val bytes = zip.getInputStream(entry).readBytes()
                    // The roof opens hidden, so the two layers open with different visibilities.
                    out.write(if (entry.name != "metadata.xml") bytes else
                        String(bytes).replaceFirst("<Name>Roof</Name><Visibility>0", "<Name>Roof</Name><Visibility>2").toByteArray())
                }
            }
        }
        val activity = open(house.absolutePath).get()
        val visible = { child(activity, 0, 0).findViewById<RadioButton>(R.id.visibility_radio_group_visible) }
        // With the two layers at different visibilities, none of the header's radio buttons starts
        // checked.
        assertFalse(visible().isChecked)
        visible().isChecked = true
        assertEquals(0, JNILibrary.getLayerVisibility(11))

        val toolbar = activity.findViewById<VGMToolbar>(R.id.toolbar_cont)
        activity.onOptionsItemSelected(toolbar.getMenuItem(R.id.overflow))
        val list = activity.findViewById<ListView>(R.id.menu_list)
        list.adapter.getView(0, null, list).performClick()
        waitFor { JNILibrary.getLayerVisibility(11) == 3 }
        // Resetting the view also unchecks the header's choice, as the layers differ again.
        assertFalse(visible().isChecked)
    }

    @Test
    fun opensAVgxModel() {
        // The vgx sample sits under s3/, not internal/s3/ like the vwg.
        val activity = open(copy(File(seed, "s3/Sample Files/Sample chair.vgx"))).get()

        assertEquals("Sample chair", activity.title.toString())
        assertEquals(listOf("seat", "leg", "back"), JNILibrary.getObjectIds())
        assertNull(activity.supportFragmentManager.findFragmentByTag("No3DModelDialogFragment"))
    }

    @Test
    fun aFileWithNo3dModelShowsTheDialogWhoseOkClosesTheViewer() {
        val dir = Files.createTempDirectory("vgm").toFile()
        val vwg = File(dir, "Plan only.vwg")
        ZipOutputStream(vwg.outputStream()).use { zip ->
            zip.putNextEntry(ZipEntry("scene.vwscene"))
            // The scene holds a light and no geometry, which is what makes the viewer report that
            // there is no 3D model.
            zip.write("# a 2D drawing: lights, no geometry\nlight point 1 1 1 0 0 3\n".toByteArray())
            // Starting the next entry closes the one before, so the materials entry stays empty.
            zip.putNextEntry(ZipEntry("scene.vwmaterials"))
            zip.putNextEntry(ZipEntry("metadata.xml"))
            zip.write("<data><DesignLayer><ID>1</ID><Name>Plan</Name><Visibility>0</Visibility></DesignLayer></data>".toByteArray())
        }
        val controller = open(vwg.absolutePath)
        val activity = controller.get()

        // If no dialog was added under this tag, the cast fails here and so does the test.
        val dialog = activity.supportFragmentManager.findFragmentByTag("No3DModelDialogFragment") as DialogFragment
        val alert = dialog.dialog as AlertDialog
        assertEquals(context.getString(R.string.no_3d_model_message),
            alert.findViewById<TextView>(android.R.id.message)!!.text.toString())
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun aTooLargeFileIsOpenedOnlyAfterTheUserAgrees() {
        val big = File(Files.createTempDirectory("vgm").toFile(), "Big model.vwg")
        big.deleteOnExit()
        // setLength gives a file of 31 × 1024 × 1024 = 32,505,856 bytes without writing them; that
        // size brings up the prompt before anything is read.
        RandomAccessFile(big, "rw").use { it.setLength(31L * 1024 * 1024) }

        val refused = open(big.absolutePath).get()
        val ask = ShadowDialog.getLatestDialog()
        assertEquals(context.getString(R.string.vgm_file_too_large_message),
            ask.findViewById<TextView>(android.R.id.message)!!.text.toString())
        // button2 is the AlertDialog's negative button and button1 (below) its positive one;
        // declining finishes the viewer.
        ask.findViewById<Button>(android.R.id.button2)!!.performClick()
        idle()
        assertTrue(refused.isFinishing)

        // A second activity opened on the same file asks again, and this time the positive button
        // is chosen.
        val accepted = open(big.absolutePath).get()
        ShadowDialog.getLatestDialog().findViewById<Button>(android.R.id.button1)!!.performClick()
        idle()
        assertFalse(accepted.isFinishing)
        assertEquals("Big model", accepted.title.toString())
        // Its content is no model, which the viewer then says.
        assertNotNull(accepted.supportFragmentManager.findFragmentByTag("No3DModelDialogFragment"))
    }

    @Test
    fun aDeviceWithoutOpenGlEs3GetsAnErrorAndNoScene() {
        val activity = open(copy(File(seed, "s3/Sample Files/Sample chair.vgx")), glEsVersion = 0x20000).get()

        val alert = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(context.getString(R.string.unsupported_opengl_version_msg),
            alert.findViewById<TextView>(android.R.id.message)!!.text.toString())
        // The drawer gets no adapter, so no scene was loaded after the error.
        assertNull(drawer(activity).expandableListAdapter)
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertTrue(activity.isFinishing)
    }
}
