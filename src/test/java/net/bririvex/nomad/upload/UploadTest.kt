package net.bririvex.nomad.upload

import android.Manifest
import android.content.Intent
import android.hardware.Camera
import android.os.Looper
import android.widget.ViewSwitcher
import com.google.android.material.textfield.TextInputEditText
import device.CameraStandIn
import net.bririvex.nomad.R
import net.bririvex.nomad.camera.CameraScreenActivity
import net.bririvex.nomad.data.jobs.JobsManager
import net.bririvex.nomad.jobs.ServerRule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.LooperMode
import org.robolectric.shadows.ShadowCamera

/**
 * Photos for a signed-in user (demo) against the stub server: a photo taken and named on the camera
 * screen (J15) is saved in the destination folder with its thumbnail; photos-to-3D with too few photos
 * (J16) gets the server's answer.
 */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [CameraStandIn::class])
class UploadTest {
    @get:Rule
    val stub = ServerRule()
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun aPhotoTakenAndNamedIsSavedInTheDestinationFolderWithItsThumbnail() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_BACK; orientation = 90 })
        val camera = Robolectric.buildActivity(CameraScreenActivity::class.java,
            Intent(app, CameraScreenActivity::class.java).putExtra("DESTINATION_FOLDER_RES_URI", "/restapi/public/v2/s3/folder/o:demo/p:Projects/"))
            .setup().get()

        camera.findViewById<android.view.View>(R.id.button_capture).performClick()
        waitFor("the picture preview") { camera.findViewById<ViewSwitcher>(R.id.switcher).displayedChild == 1 }
        camera.findViewById<android.view.View>(R.id.button_upload_picture).performClick()
        settle()
        val dialog = camera.supportFragmentManager.findFragmentByTag("nameChoosing")!!.requireView()
        dialog.findViewById<TextInputEditText>(R.id.inputField).setText("Site photo")
        settle()
        dialog.findViewById<android.view.View>(R.id.dialogSaveButton).performClick()
        waitFor("the picture saved") { camera.supportFragmentManager.fragments.any { it.tag != "nameChoosing" && it is androidx.fragment.app.DialogFragment } }

        val saved = java.io.File(net.bririvex.utils.Paths.userFilesDirectory(), "s3/Projects/Site photo.jpg")
        assertTrue(saved.isFile)
        assertTrue(java.io.File(net.bririvex.utils.Paths.internalUserDirectory(), "s3/Projects/Site photo.jpg.png").isFile)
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

        waitFor("the job's answer") { error != null }
        assertEquals("not_enough_photos", error)
    }

    private fun settle() = shadowOf(Looper.getMainLooper()).idle()

    private fun waitFor(what: String, condition: () -> Boolean) {
        val until = System.currentTimeMillis() + 20000
        while (true) {
            settle()
            if (condition()) return
            if (System.currentTimeMillis() > until) throw AssertionError("timed out waiting for $what")
            Thread.sleep(20)
        }
    }
}
