/*
 * Ties the camera to the activity lifecycle. onResume opens the camera, asking for permission
 * first when needed, onPause releases it, and each preview frame is decoded until the first
 * success sets the result and finishes. The camera and the surface can become ready in either
 * order, so both openCamera and surfaceCreated try to start the preview, and startPreview does
 * nothing until a camera is open.
 */
package net.bririvex.barcodescanner

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.Camera
import android.os.Bundle
import android.view.SurfaceHolder
import android.view.SurfaceView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.google.zxing.BinaryBitmap
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader

/**
 * Scans a QR code with the camera and returns its text as the result extra "QRCode"
 * (FilesFragment starts it for result, SharedWithMeFragment reads the extra).
 * Each preview frame (NV21, as the camera gives it) is decoded with ZXing's QR reader until one holds a code.
 * Back, or a refused camera permission, ends it with RESULT_CANCELED and no data.
 */
@Suppress("DEPRECATION")
class QRCodeScannerActivity : AppCompatActivity(), Camera.PreviewCallback, SurfaceHolder.Callback {

    /**
     * Null whenever no camera is open; openCamera checks it, so a repeated resume does not open a
     * second camera.
     */
    private var camera: Camera? = null
    /**
     * Set only while the surface exists, so openCamera can start the preview when the surface
     * appeared first.
     */
    private var surfaceHolder: SurfaceHolder? = null
    /**
     * One reader serves every frame and is reset after each attempt.
     */
    private val reader = QRCodeReader()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val preview = SurfaceView(this)
        preview.holder.addCallback(this)
        setContentView(preview)
    }

    override fun onResume() {
        super.onResume()
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            openCamera()
        } else {
            // The answer arrives in onRequestPermissionsResult, which opens the camera or ends the
            // activity.
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA), CAMERA_PERMISSION_REQUEST)
        }
    }

    override fun onPause() {
        // Released before super so the camera is not kept while the activity is paused.
        releaseCamera()
        super.onPause()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode != CAMERA_PERMISSION_REQUEST) return
        // An empty result array, as from an interrupted request, counts as a refusal.
        if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            openCamera()
        } else {
            setResult(Activity.RESULT_CANCELED)
            finish()
        }
    }

    private fun openCamera() {
        if (camera != null) return
        // Camera.open throws when the camera is unavailable and returns null when there is no back
        // camera; either way the scan ends cancelled.
        val opened = try {
            Camera.open()
        } catch (e: RuntimeException) {
            null
        } ?: run {
            setResult(Activity.RESULT_CANCELED)
            finish()
            return
        }
        camera = opened
        // The callback is set before the preview starts, so no frame goes past onPreviewFrame.
        opened.setPreviewCallback(this)
        // Without a surface yet, surfaceCreated starts the preview later.
        surfaceHolder?.let { startPreview(it) }
    }

    private fun startPreview(holder: SurfaceHolder) {
        // With no camera yet, for example while permission is pending, openCamera starts the
        // preview instead.
        val opened = camera ?: return
        try {
            opened.setPreviewDisplay(holder)
        } catch (e: java.io.IOException) {
            // frames still arrive through the preview callback
        }
        opened.startPreview()
    }

    private fun releaseCamera() {
        // The callback is cleared before stopping and releasing, so no frame arrives for a
        // released camera.
        camera?.let {
            it.setPreviewCallback(null)
            it.stopPreview()
            it.release()
        }
        camera = null
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        surfaceHolder = holder
        startPreview(holder)
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {}

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        surfaceHolder = null
        // Only the preview stops; the camera stays open until onPause, and the next surfaceCreated
        // restarts it.
        camera?.stopPreview()
    }

    override fun onPreviewFrame(data: ByteArray?, camera: Camera?) {
        // Frames queued after a successful decode are dropped once finishing, so the result is not
        // set twice.
        if (data == null || camera == null || isFinishing) return
        val size = camera.parameters.previewSize ?: return
        val text = decode(data, size.width, size.height) ?: return
        setResult(Activity.RESULT_OK, Intent().putExtra(QR_CODE_EXTRA, text))
        finish()
    }

    /** The QR code's text in an NV21 frame, or null when the frame holds none. */
    private fun decode(frame: ByteArray, width: Int, height: Int): String? {
        // The NV21 luminance plane is the first width*height bytes, so for example 640x480 needs
        // at least 307200 bytes; a shorter buffer yields null.
        if (width <= 0 || height <= 0 || frame.size < width * height) return null
        val source = PlanarYUVLuminanceSource(frame, width, height, 0, 0, width, height, false)
        return try {
            // HybridBinarizer turns the luminance into black and white for the reader; a
            // ReaderException means no readable code here, and the next frame gets another try.
            reader.decode(BinaryBitmap(HybridBinarizer(source))).text
        } catch (e: ReaderException) {
            null
        } finally {
            // Runs whether or not decoding worked, so no state carries over to the next frame.
            reader.reset()
        }
    }

    companion object {
        const val QR_CODE_EXTRA = "QRCode"
        private const val CAMERA_PERMISSION_REQUEST = 31
    }
}
