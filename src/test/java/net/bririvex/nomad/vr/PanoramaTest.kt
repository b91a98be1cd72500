/*
 * Tests panorama detection and the panorama viewer under Robolectric, using small JPEGs that
 * photo() writes into a temporary folder. When a projection is given, photo() puts an XMP segment
 * that names it into the JPEG. The first test checks that isLocalFilePanorama reads that
 * projection from the file. It also checks that isFilePanorama accepts a server file type as well.
 * The other two tests check that PanoramaVrActivity puts the photo's bitmap into its panorama view
 * for a VIEW intent and throws for any other action.
 */
package net.bririvex.nomad.vr

import android.content.Context
import android.content.Intent
import org.robolectric.RuntimeEnvironment
import com.google.vr.sdk.widgets.pano.VrPanoramaView
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.file.Files
import javax.imageio.ImageIO
import net.bririvex.nomad.R
import net.bririvex.utils.NomadConstants
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PanoramaTest {

    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * JUnit makes a new test instance for each test method, so each test gets its own folder and
     * the same file name used in two tests does not collide.
     */
    private val dir = Files.createTempDirectory("pano").toFile()

    /** A 64 x 32 JPEG, with an XMP packet naming its projection when one is given. */
    private fun photo(name: String, projection: String?): String {
        val image = BufferedImage(64, 32, BufferedImage.TYPE_INT_RGB)
        // ImageIO writes a complete JPEG whose first two bytes are the start-of-image marker,
        // which is why the copy below is split after byte 2.
        val jpeg = ByteArrayOutputStream().also { ImageIO.write(image, "jpg", it) }.toByteArray()
        val out = ByteArrayOutputStream()
        out.write(jpeg, 0, 2) // SOI
        if (projection != null) {
            // The segment payload is the XMP namespace identifier ended by a NUL byte, then the
            // packet, whose ProjectionType attribute holds the projection string the detector
            // reads.
            val xmp = ("http://ns.adobe.com/xap/1.0/\u0000" +
                "<x:xmpmeta xmlns:x=\"adobe:ns:meta/\"><rdf:RDF xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\">" +
                "<rdf:Description rdf:about=\"\" xmlns:GPano=\"http://ns.google.com/photos/1.0/panorama/\" " +
                "GPano:ProjectionType=\"$projection\"/></rdf:RDF></x:xmpmeta>").toByteArray()
            // The APP1 marker 0xFF 0xE1 is followed by a big-endian 16-bit length that counts its
            // own two bytes plus the payload; for a 400-byte payload, 402 = 0x0192 gives the bytes
            // 0x01 and 0x92, as toByte keeps only the low 8 bits.
            out.write(byteArrayOf(0xFF.toByte(), 0xE1.toByte(), ((xmp.size + 2) shr 8).toByte(), (xmp.size + 2).toByte()))
            out.write(xmp)
        }
        // The rest of the encoder's JPEG, from its first segment on, follows the inserted segment
        // unchanged.
        out.write(jpeg, 2, jpeg.size - 2)
        return File(dir, name).apply { writeBytes(out.toByteArray()) }.absolutePath
    }

    @Test
    fun detectsPanoramasFromXmpOrFromTheServerFileType() {
        val pano = photo("pano.jpg", "equirectangular")
        val flat = photo("flat.jpg", null)
        val cylinder = photo("cylinder.jpg", "cylindrical")

        assertTrue(isLocalFilePanorama(pano))
        assertFalse(isLocalFilePanorama(flat))
        // A projection that is present but not equirectangular does not count as a panorama.
        assertFalse(isLocalFilePanorama(cylinder))
        // A path with no file gives false rather than an exception.
        assertFalse(isLocalFilePanorama(File(dir, "missing.jpg").path))

        // A server type of "Panorama" makes even a photo with no XMP count, while a null type
        // (next line) falls back to the file's own XMP.
        assertTrue(isFilePanorama(flat, "Panorama"))
        assertTrue(isFilePanorama(pano, null))
        assertFalse(isFilePanorama(flat, "IMAGE"))
    }

    @Test
    fun theViewerLoadsThePhotoIntoThePanoramaView() {
        val intent = Intent(context, PanoramaVrActivity::class.java)
            .setAction(Intent.ACTION_VIEW)
            .putExtra(NomadConstants.FILEPATH_INTENT_EXTRA, photo("pano.jpg", "equirectangular"))
        // setup() runs the activity through create, start and resume, so the bitmap is already set
        // when it returns.
        val activity = Robolectric.buildActivity(PanoramaVrActivity::class.java, intent).setup().get()

        val bitmap = activity.findViewById<VrPanoramaView>(R.id.panoramaView).bitmap
        assertNotNull(bitmap)
        // 64 by 32 are the sizes photo() gave the image, so the view holds the decoded file at
        // full size.
        assertEquals(64, bitmap.width)
        assertEquals(32, bitmap.height)
    }

    @Test
    fun theViewerRefusesAnIntentThatIsNotView() {
        val intent = Intent(context, PanoramaVrActivity::class.java)
            .setAction(Intent.ACTION_EDIT)
            .putExtra(NomadConstants.FILEPATH_INTENT_EXTRA, photo("pano.jpg", "equirectangular"))

        // The exception is raised during setup(), so the activity is never returned.
        assertThrows(IllegalArgumentException::class.java) {
            Robolectric.buildActivity(PanoramaVrActivity::class.java, intent).setup()
        }
    }
}
