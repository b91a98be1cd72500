/*
 * Tests which screen FileActionIntentComposer sends a downloaded file to. Each case writes a file
 * under the user's files directory, builds the view data from a FileInfo holding only the name,
 * and then waits on the main looper for the intent that getIntentForData emits. The chosen
 * activity and extras are then checked. For most types the name decides. The panorama case instead
 * depends on the file's bytes, which panoramaJpeg builds.
 */
package net.bririvex.nomad.filelist

import android.content.Intent
import android.os.Looper
import net.bririvex.ar.SceneformActivity
import net.bririvex.nomad.data.FileInfo
import net.bririvex.nomad.jobs.ServerRule
import net.bririvex.nomad.pdfviewer.PdfViewerActivity
import net.bririvex.nomad.vr.PanoramaVrActivity
import net.bririvex.utils.Paths
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import javax.imageio.ImageIO

/** Which viewer each downloaded file opens in (FileActionIntentComposer), for a signed-in user. */
@RunWith(RobolectricTestRunner::class)
class FileOpenDispatchTest {
    @get:Rule
    val stub = ServerRule()
    private val context = RuntimeEnvironment.getApplication()
    private lateinit var dir: File

    @Before
    fun setUp() {
        dir = File(Paths.userFilesDirectory(), "s3/Open").apply { mkdirs() }
    }

    /**
     * The default content is four zero bytes. Only the panorama case needs real content.
     */
    private fun intentFor(name: String, bytes: ByteArray = ByteArray(4)): Intent {
        val path = File(dir, name).apply { writeBytes(bytes) }.absolutePath
        val info = FileInfo().apply { this.name = name }
        return intentOf(FileActionIntentComposer.composeIntentDataForFileInfo(info, path))
    }

    /**
     * The intent arrives asynchronously, so the main looper is idled in 10 ms steps for up to 10
     * seconds. If nothing comes, intent!! fails the test.
     */
    private fun intentOf(data: FileViewIntentData): Intent {
        var intent: Intent? = null
        FileActionIntentComposer.getIntentForData(data, context).subscribe { intent = it }
        val until = System.currentTimeMillis() + 10000
        while (intent == null && System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        return intent!!
    }

    @Test
    fun eachFileTypeOpensInItsViewer() {
        val pdf = intentFor("Plan.pdf")
        assertEquals(PdfViewerActivity::class.java.name, pdf.component!!.className)
        assertEquals("Plan.pdf", pdf.getParcelableExtra<FileInfo>("fileInfo")!!.name)

        val vwx = intentFor("House.vwx")
        assertEquals("net.bririvex.vgm.VGMViewerActivity", vwx.component!!.className)
        // The VGM viewer gets the local path in the "vwg" extra.
        assertEquals(File(dir, "House.vwx").absolutePath, vwx.getStringExtra("vwg"))

        // .vgx: the 3D viewer (on a copy), or the AR viewer where the device supports AR
        val vgx = intentFor("Chair.vgx")
        assertEquals("net.bririvex.vgm.VGMViewerActivity", vgx.component!!.className)
        // The AR choice is made by building the view data directly with the AR type.
        val vgxAr = intentOf(VgxFileViewIntentData("Chair.vgx", File(dir, "Chair.vgx").absolutePath, VgxFileViewerType.AR))
        assertEquals(SceneformActivity::class.java.name, vgxAr.component!!.className)
        assertEquals(File(dir, "Chair.vgx").absolutePath, vgxAr.getStringExtra("filePath"))

        // A ".jpg" name alone does not pick the VR viewer. The equirectangular XMP in the bytes
        // does.
        val pano = intentFor("Room.jpg", panoramaJpeg())
        assertEquals(PanoramaVrActivity::class.java.name, pano.component!!.className)
        assertEquals(Intent.ACTION_VIEW, pano.action)

        // The upper-case ".SFB" extension still reaches the Sceneform viewer.
        val sfb = intentFor("Lamp.SFB")
        assertEquals(SceneformActivity::class.java.name, sfb.component!!.className)

        // anything else: another app, through the file provider's content URI
        val other = intentFor("Notes.txt")
        assertEquals(Intent.ACTION_CHOOSER, other.action)
        val view = other.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_VIEW, view.action)
        // The URI path mirrors the file's place on disk: the demo user's files, then
        // s3/Open/Notes.txt.
        assertEquals("content://net.bririvex.nomad.fileprovider/files/demo/s3/Open/Notes.txt", view.data.toString())
    }

    /** A small JPEG whose XMP names the equirectangular projection. */
    private fun panoramaJpeg(): ByteArray {
        // ImageIO encodes a blank 64 by 32 RGB image, giving a plain JPEG to splice the metadata
        // into.
        val jpeg = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(64, 32, BufferedImage.TYPE_INT_RGB), "jpg", it) }.toByteArray()
        // The XMP namespace string followed by a NUL is the standard header of an XMP block inside
        // a JPEG.
        val xmp = ("http://ns.adobe.com/xap/1.0/\u0000<x:xmpmeta xmlns:x=\"adobe:ns:meta/\"><rdf:RDF xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\">" +
            "<rdf:Description rdf:about=\"\" xmlns:GPano=\"http://ns.google.com/photos/1.0/panorama/\" GPano:ProjectionType=\"equirectangular\"/>" +
            "</rdf:RDF></x:xmpmeta>").toByteArray()
        // The segment goes right after the first two bytes, the JPEG start marker. Its two-byte
        // big-endian length counts itself, so a 300-byte XMP gives 302, written as 0x01 and 0x2E.
        return ByteArrayOutputStream().apply {
            write(jpeg, 0, 2)
            write(byteArrayOf(0xFF.toByte(), 0xE1.toByte(), ((xmp.size + 2) shr 8).toByte(), (xmp.size + 2).toByte()))
            write(xmp)
            write(jpeg, 2, jpeg.size - 2)
        }.toByteArray()
    }
}
