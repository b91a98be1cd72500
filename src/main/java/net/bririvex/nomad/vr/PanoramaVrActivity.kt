/*
 * Shows a panorama image in a VrPanoramaView, taking the file path and input type from an
 * ACTION_VIEW intent. Each intent, whether delivered at creation or through onNewIntent, disposes
 * any earlier load and starts a new one. The new load opens and decodes the file on RxJava's io
 * scheduler and hands the bitmap to the view. The lifecycle callbacks pass pause, resume and
 * shutdown on to the view, and onDestroy also disposes the load.
 */
package net.bririvex.nomad.vr

import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import com.google.vr.sdk.widgets.pano.VrPanoramaView

import io.reactivex.Single
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.io.FileInputStream

import net.bririvex.nomad.R

class PanoramaVrActivity() : AppCompatActivity() {

    private val panoOptions = VrPanoramaView.Options()
    private var loadImageDisposable: Disposable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_panorama_vt)

        findViewById<VrPanoramaView>(R.id.panoramaView).apply {
            setInfoButtonEnabled(false)
        }

        handleIntent(intent)
    }

    override fun onNewIntent(intent: Intent) {
        // Storing the new intent means that later reads of intent return it rather than the
        // launching one.
        setIntent(intent)
        handleIntent(intent)
    }

    private fun handleIntent(intent: Intent) {
        intent.let {
            // Any other action throws, so an unexpected launch ends in a crash rather than an
            // empty view.
            if (Intent.ACTION_VIEW != it.action) {
                throw IllegalArgumentException("Intent action not expected: ${it.action}!")
            }

            val filePath = it.getStringExtra("filePath")
            // Falls back to 1 when the extra is absent.
            val inputType = it.getIntExtra("inputType", 1)
            panoOptions.inputType = inputType

            // Disposes the previous load's subscription before its handle is replaced, so a second
            // intent does not leave the first one subscribed.
            loadImageDisposable?.takeUnless { d -> d.isDisposed }?.dispose()
            // The callable runs on the io scheduler, off the calling thread.
            loadImageDisposable = Single.fromCallable {
                loadImageInBackground(
                    filePath,
                    panoOptions
                )
            }.subscribeOn(Schedulers.io()).subscribe({
                // on success
            }, { e ->
                e.printStackTrace()
            })
        }
    }

    override fun onPause() {
        findViewById<VrPanoramaView>(R.id.panoramaView).pauseRendering()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        findViewById<VrPanoramaView>(R.id.panoramaView).resumeRendering()
    }

    override fun onDestroy() {
        findViewById<VrPanoramaView>(R.id.panoramaView).shutdown()
        // Runs after the view is shut down, disposing a load that may still be pending.
        loadImageDisposable?.takeUnless { it.isDisposed }?.dispose()
        super.onDestroy()
    }

    private fun loadImageInBackground(filePath: String?, panoOptions: VrPanoramaView.Options) {
        // A null or unreadable path throws here, and the exception goes to the error callback,
        // which only prints it.
        FileInputStream(filePath).use { stream ->
            val imageBitmap = BitmapFactory.decodeStream(stream)
            findViewById<VrPanoramaView>(R.id.panoramaView).loadImageFromBitmap(imageBitmap, panoOptions)
        }
    }
}
