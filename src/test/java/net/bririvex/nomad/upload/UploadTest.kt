package net.bririvex.nomad.upload

import android.Manifest
import android.app.DownloadManager
import android.content.ComponentName
import android.content.Intent
import android.hardware.Camera
import android.widget.ViewSwitcher
import com.google.android.material.textfield.TextInputEditText
import device.CameraStandIn
import device.DeviceDownloadService
import java.io.File
import net.bririvex.nomad.R
import net.bririvex.nomad.camera.CameraScreenActivity
import net.bririvex.nomad.data.FileManager
import net.bririvex.nomad.data.api.APIClientFactory
import net.bririvex.nomad.data.jobs.JobsManager
import net.bririvex.nomad.filelist.presenter.FileListUploadController
import net.bririvex.nomad.jobs.ServerRule
import net.bririvex.nomad.jobs.ServerSession.await
import net.bririvex.nomad.jobs.ServerSession.click
import net.bririvex.nomad.jobs.ServerSession.texts
import net.bririvex.nomad.jobs.ServerSession.until
import net.bririvex.nomad.main.TabsActivity
import net.bririvex.nomad.pdfviewer.PdfViewerActivityTest
import net.bririvex.utils.Paths
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.LooperMode
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowToast

/**
 * Photos and uploads for a signed-in user (demo) against the stub server: a photo taken and named on the
 * camera screen is uploaded by the upload service that the Files tab starts and is listed in the
 * server folder; a queued file whose upload fails once is retried and uploaded with its related files, which a
 * PATCH joins to it, and so again once saved with markups in the PDF viewer; an upload URL that keeps failing
 * is asked for four times, and the file stays queued; photos-to-3D with too few photos gets the server's
 * answer.
 */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [CameraStandIn::class])
class UploadTest {
    @get:Rule
    val stub = ServerRule()

    private val server get() = stub.server
    private val data get() = stub.data
    private lateinit var service: ServiceController<UploadService>
    private val app = RuntimeEnvironment.getApplication()
    private val projects get() = File(Paths.userFilesDirectory(), "s3/Projects").apply { mkdirs() }

    @Before
    fun bindable() {
        // The system's part: the app's bindService reaches this UploadService.
        service = Robolectric.buildService(UploadService::class.java).create()
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, UploadService::class.java), service.get().onBind(Intent()))
    }

    @After
    fun unbind() {
        service.destroy()
    }

    @Test
    fun aPhotoTakenAndNamedIsUploadedAndListedInTheServerFolder() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_BACK; orientation = 90 })
        val camera = stub.launch(CameraScreenActivity::class.java,
            Intent(app, CameraScreenActivity::class.java).putExtra("DESTINATION_FOLDER_RES_URI", "/restapi/public/v2/s3/folder/o:demo/p:Projects/")).get()

        camera.findViewById<android.view.View>(R.id.button_capture).performClick()
        until { camera.findViewById<ViewSwitcher>(R.id.switcher).displayedChild == 1 }
        camera.findViewById<android.view.View>(R.id.button_upload_picture).performClick()
        until { camera.supportFragmentManager.findFragmentByTag("nameChoosing")?.view != null }
        val dialog = camera.supportFragmentManager.findFragmentByTag("nameChoosing")!!.requireView()
        dialog.findViewById<TextInputEditText>(R.id.inputField).setText("Site photo")
        until { true }
        dialog.findViewById<android.view.View>(R.id.dialogSaveButton).performClick()
        until { camera.supportFragmentManager.fragments.any { it.tag != "nameChoosing" && it is androidx.fragment.app.DialogFragment } }
        val saved = File(projects, "Site photo.jpg")
        assertTrue(File(Paths.internalUserDirectory(), "s3/Projects/Site photo.jpg.png").isFile)

        // The Files tab's refresh starts the upload service on the pending files.
        stub.launch(TabsActivity::class.java)
        until(20000) { shadowOf(service.get()).isStoppedBySelf }
        val folder = await(APIClientFactory.getAPIClient().folder("/restapi/public/v2/s3/folder/o:demo/p:Projects/")).body()!!
        assertTrue(folder.files.any { it.name == "Site photo.jpg" })
        assertArrayEquals(saved.readBytes(), File(data, "files/demo/s3/Projects/Site photo.jpg").readBytes())
    }

    @Test
    @Config(qualifiers = "w360dp-h2000dp")
    fun aQueuedFileIsRetriedAndUploadedWithItsRelatedFilesJoinedByAPatch() {
        val pdf = File(projects, "Plan.pdf").apply { writeBytes(File(data, "files/demo/s3/Projects/Floor plan.pdf").readBytes()) }
        // its annotations, kept in the internal folder beside the user's folder
        File(Paths.rootFilesDirectory(), Paths.localInternalPrefix() + "s3/Projects/Plan.xml.zip").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(10) { it.toByte() }) }
        FileManager.getInstance().addPdfToLocalFilesPendingUpload(pdf, "demo/s3/Projects/")
        server.failNext("/o:demo/p:Projects%2FPlan.pdf/", 1)

        FileListUploadController(app).uploadPendingFiles("demo")
        until(20000) { shadowOf(service.get()).isStoppedBySelf }

        // asked again after the failure, and joined by a PATCH (a loaded CI machine once saw a third ask)
        assertTrue(server.requests("GET", "/file/:upload_url/o:demo/p:Projects%2FPlan.pdf/") >= 2)
        val patches = server.requests("PATCH", "/file/o:demo/p:Projects/Plan.pdf/")
        assertTrue(patches >= 1)
        val asset = await(APIClientFactory.getAPIClient().file("/restapi/public/v2/s3/file/o:demo/p:Projects/Plan.pdf/", true, true)).body()!!
        assertEquals(listOf("Plan.pdf.png", "Plan.xml.zip"), asset.related.map { it.name }.sorted())
        assertFalse(FileManager.getInstance().localDataSource.isFileUnuploaded(pdf.path, pdf.name))

        // Downloaded from the Files tab and saved with markups in the PDF viewer, it is uploaded again
        // with its new thumbnail once the Files tab is back (its list keeps its own, larger copy of
        // that thumbnail in the internal folder).
        service.destroy()
        bindable()
        val tabs = stub.launch(TabsActivity::class.java)
        val root = tabs.get().window.decorView
        until { "Projects" in texts(root) }
        click(root, "Projects")
        // the folder's refresh has dropped the local copy, which was never downloaded
        until { !pdf.exists() && "Plan.pdf" in texts(root) }
        click(root, "Plan.pdf")
        var viewer: Intent? = null
        until { DeviceDownloadService.runAll(app.getSystemService(DownloadManager::class.java)); viewer = shadowOf(tabs.get()).nextStartedActivity; viewer != null }
        PdfViewerActivityTest().run { open(viewer!!).let { drawLineAndRectangle(it); click(it, R.id.pdf_save) }; settle { ShadowToast.getTextOfLatestToast() != null } }
        tabs.pause().resume()
        until(20000) { shadowOf(service.get()).isStoppedBySelf }
        assertTrue(server.requests("PATCH", "/file/o:demo/p:Projects/Plan.pdf/") > patches)
        assertArrayEquals(pdf.readBytes(), File(data, "files/demo/s3/Projects/Plan.pdf").readBytes())
    }

    @Test
    fun anUploadUrlThatKeepsFailingIsAskedForFourTimesAndTheFileStaysQueued() {
        val photo = File(projects, "Wall.jpg").apply { writeBytes(ByteArray(64) { it.toByte() }) }
        FileManager.getInstance().addToLocalFilesPendingUpload(photo, "demo/s3/Projects/")
        server.failNext("/o:demo/p:Projects%2FWall.jpg/", 5)

        FileListUploadController(app).uploadPendingFiles("demo")
        until { shadowOf(service.get()).isStoppedBySelf }

        assertEquals(4, server.requests("GET", "/file/:upload_url/o:demo/p:Projects%2FWall.jpg/"))
        assertEquals(0, server.requests("PUT", "/uploads/"))
        assertFalse(File(data, "files/demo/s3/Projects/Wall.jpg").exists())
        assertTrue(FileManager.getInstance().localDataSource.isFileUnuploaded(photo.path, photo.name))
    }

    @Test
    fun photosTo3dWithTooFewPhotosGetsTheServersImageCountAnswer() {
        var error: String? = null
        val jobs = JobsManager()
        val listener = object : JobsManager.IJobsEventsListener {
            override fun onJobsSubmissionUnexpectedError(type: JobsManager.JobType, message: String) { error = message }
        }
        jobs.subscribe(listener)

        jobs.startPhotogrammetryJob(listOf("Photos/Lamp/lamp-1.png", "Photos/Lamp/lamp-2.png"), "s3", "Photos/Lamp", false, "demo", null)

        until { error != null }
        assertEquals("not_enough_photos", error)
    }
}
