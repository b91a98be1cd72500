package net.bririvex.nomad

import android.content.Context
import android.content.Intent
import android.view.View
import com.google.ar.sceneform.AnchorNode
import com.google.ar.sceneform.Node
import java.io.File
import net.bririvex.ar.SceneformActivity
import net.bririvex.ar.frames
import net.bririvex.ar.tap
import net.bririvex.nomad.data.FileInfo
import net.bririvex.nomad.database.LocalFilesDataSource
import net.bririvex.nomad.filelist.FileActionIntentComposer
import net.bririvex.nomad.jobs.ServerSession
import net.bririvex.utils.Paths
import net.bririvex.utils.TrampolineSchedulers
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * "View in AR" for a VGX file: the chooser opens the AR viewer set up for the signed-in user,
 * the sample chair is loaded through the model loader and placed by a tap on the found floor, and
 * a screenshot lands beside the model, queued for upload; guests get no capture buttons. A .sfb
 * file from the file list opens the AR viewer directly.
 */
@RunWith(RobolectricTestRunner::class)
class VgxViewerChoosingActivityTest {

    @get:Rule
    val schedulers = TrampolineSchedulers(computation = true)

    private val context: Context by lazy { RuntimeEnvironment.getApplication() }

    @After
    fun tearDown() = ServerSession.signOut()

    /** The stub server's sample chair, downloaded into the user's Home storage. */
    private fun downloadedChair(): File {
        val file = File(Paths.userS3Directory(), "Sample Files/Sample chair.vgx")
        File("stubs/server/seed/files/samples/s3/Sample Files/Sample chair.vgx").copyTo(file, overwrite = true)
        return file
    }

    /** Chooses "View in AR" and opens the AR viewer with the intent the chooser started. */
    private fun viewInAr(model: File): SceneformActivity {
        val chooserIntent = Intent(context, VgxViewerChoosingActivity::class.java)
            .putExtra("fileName", model.name)
            .putExtra("filePath", model.path)
        val chooser = Robolectric.buildActivity(VgxViewerChoosingActivity::class.java, chooserIntent).setup().get()
        chooser.findViewById<View>(R.id.viewInArButton).performClick()
        frames(50)

        val started = shadowOf(chooser).nextStartedActivity
        assertEquals(SceneformActivity::class.java.name, started.component!!.className)
        assertEquals(model.path, started.getStringExtra("filePath"))
        assertTrue(chooser.isFinishing)
        return Robolectric.buildActivity(SceneformActivity::class.java, started).setup().get()
    }

    private fun descendants(node: Node): List<Node> = node.children.flatMap { listOf(it) + descendants(it) }

    @Test
    fun theSampleChairIsPlacedByATapAndAScreenshotIsQueuedForUpload() {
        ServerSession.signIn(ServerSession.user())
        val model = downloadedChair()
        val activity = viewInAr(model)
        val sceneView = activity.provideVwFragment().arSceneView
        frames(200)

        tap(sceneView, sceneView.width / 2f, sceneView.height * 0.8f)
        val anchor = sceneView.scene.children.filterIsInstance<AnchorNode>().single()
        val placed = descendants(anchor).filter { it.renderable != null }.groupingBy { it.name }.eachCount()
        assertEquals(placed.toString(), mapOf("seat" to 1, "leg" to 4, "back" to 1), placed)

        tap(activity.findViewById(net.bririvex.ar.R.id.screenshotButton), 10f, 10f)
        val shot = model.parentFile!!.listFiles()!!.single { it.name.startsWith("Sample chair_") && it.name.endsWith(".jpg") }
        assertTrue(shot.length() > 0)
        assertTrue(LocalFilesDataSource(context).isFileUnuploaded(shot.path, shot.name))
    }

    @Test
    fun anSfbFileFromTheFileListOpensTheArViewer() {
        ServerSession.signIn(ServerSession.user())
        val model = File(Paths.userS3Directory(), "Models/box.sfb").apply { parentFile!!.mkdirs(); writeText("o box\n") }
        val info = FileInfo().apply { name = model.name; localFilePath = model.path }
        val intent = FileActionIntentComposer.getIntentForData(
            FileActionIntentComposer.composeIntentDataForFileInfo(info, model.path), context).blockingGet()
        assertEquals(SceneformActivity::class.java.name, intent.component!!.className)
        assertEquals(model.path, intent.getStringExtra("filePath"))
    }

    @Test
    fun guestsGetNoCaptureButtons() {
        ServerSession.guest()
        val activity = viewInAr(downloadedChair())
        assertEquals(View.GONE, activity.findViewById<View>(net.bririvex.ar.R.id.screenCaptureContainer).visibility)
    }
}
