/*
 * Runs QRCodeScannerActivity against Robolectric's camera shadow: NV21 frames are pushed through
 * the preview callback, and the activity's finishing state and result are read back. startScanner
 * grants the camera permission before building the activity. It then reads the activity's private
 * camera field by reflection, so the test drives the same Camera the activity set up.
 */
package net.bririvex.barcodescanner

import android.Manifest
import android.app.Activity
import android.hardware.Camera
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The scanner reads a QR code from the camera's preview frames and returns its text as "QRCode". */
@RunWith(RobolectricTestRunner::class)
@Suppress("DEPRECATION")
class QRCodeScannerActivityTest {

    /** An NV21 frame of the preview size, white, with [text]'s QR code drawn in black (or blank). */
    private fun frame(width: Int, height: Int, text: String?): ByteArray {
        // NV21 has width*height luma bytes followed by half as many interleaved chroma bytes. Luma
        // is set to full white, and chroma to 0x80, the middle of its range.
        val frame = ByteArray(width * height * 3 / 2) { if (it < width * height) 0xFF.toByte() else 0x80.toByte() }
        if (text != null) {
            // The side is the shorter dimension minus 40 pixels; for a 640 by 480 preview that
            // gives a side of 440, drawn from left 100 and top 20.
            val side = minOf(width, height) - 40
            val code = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side)
            val left = (width - side) / 2
            val top = (height - side) / 2
            // Only the luma plane changes: each set module of the BitMatrix becomes a black pixel
            // at row top + y, column left + x.
            for (y in 0 until side) for (x in 0 until side) if (code[x, y]) frame[(top + y) * width + left + x] = 0
        }
        return frame
    }

    private fun startScanner(): Pair<QRCodeScannerActivity, Camera> {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        val activity = Robolectric.buildActivity(QRCodeScannerActivity::class.java).setup().get()
        val camera = QRCodeScannerActivity::class.java.getDeclaredField("camera").apply { isAccessible = true }.get(activity) as Camera
        return activity to camera
    }

    @Test
    fun aFrameWithACodeEndsTheScanWithItsText() {
        val (activity, camera) = startScanner()
        val size = camera.parameters.previewSize
        val link = "https://portal.example/links/5a3f9c0e2b7d4e6f8a1c3b5d7e9f0a2c/"

        // A blank frame gives no result, so the activity keeps running.
        shadowOf(camera).invokePreviewCallback(frame(size.width, size.height, null))
        assertFalse(activity.isFinishing)
        shadowOf(camera).invokePreviewCallback(frame(size.width, size.height, link))

        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals(link, shadowOf(activity).resultIntent.getStringExtra("QRCode"))
    }

    @Test
    fun aRefusedCameraEndsTheScanWithNoResult() {
        val activity = Robolectric.buildActivity(QRCodeScannerActivity::class.java).setup().get()
        // Called without granting the permission; the result -1 is
        // PackageManager.PERMISSION_DENIED.
        activity.onRequestPermissionsResult(31, arrayOf(Manifest.permission.CAMERA), intArrayOf(-1))

        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).resultCode)
    }
}
