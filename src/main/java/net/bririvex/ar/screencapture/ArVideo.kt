/*
 * Records the Sceneform scene to an MP4 file by mirroring the scene view onto the input surface of
 * a MediaRecorder. startRecording creates the output folder, builds and prepares a recorder
 * configured from a camcorder profile, starts it and then mirrors the view into its surface.
 * stopRecording stops the mirroring, stops and releases the recorder and clears the field. The
 * profile is resolved lazily on first use, trying 1080p first and then the fallback levels in
 * order. File details can be replaced between recordings, and stopRecording returns the details
 * that are current at that moment.
 */
package net.bririvex.ar.screencapture

import android.media.CamcorderProfile
import android.media.MediaRecorder
import android.util.Log
import android.view.Surface
import com.google.ar.sceneform.SceneView
import net.bririvex.genericutils.createDirectoryIfNeeded
import java.io.File
import java.io.IOException

/**
 * An implementation of taking currently displayed rendering (entire frames) from an AR
 * Sceneform View and saving it as a video file in .mp4 format
 *
 * @see ArVideoRecorder
 *
 * @property sceneView Scene view on which currently model is rendered
 * @property mediaRecorder Component used for video recording
 * @property fileDetails Object holding details about location of a new file,
 * able to deliver new values
 */
class ArVideo(
    private val sceneView: SceneView,
    private var fileDetails: FileDetails
) : ArVideoRecorder {

    /**
     * Holds the prepared recorder between start and stop; while it is null, stopRecording only
     * clears state and returns the file details.
     */
    private var mediaRecorder: MediaRecorder? = null
    /**
     * First read inside setUpMediaRecorder; if no level is supported, the
     * ResolutionNotSupportedException is not an IOException, so it passes through startRecording
     * to its caller.
     */
    private val camcorderProfile: CamcorderProfile by lazy { setupCamcorderProfile(DEFAULT_CAMERA_QUALITY) }

    override fun startRecording() {
        Log.d(TAG_VIDEO, "Starting recording a video for file: ${fileDetails.file}")
        createDirectoryIfNeeded(fileDetails.file.parentFile)
        try {
            val mediaRecorder = setUpMediaRecorder(fileDetails.file)
            mediaRecorder.start()
            // The input surface of a SURFACE video source can be read only after prepare, which
            // setUpMediaRecorder has already called.
            val recorderSurface: Surface = mediaRecorder.surface
            startMirroring(recorderSurface)
        } catch (e: IOException) {
            // Only IOException is caught here; other failures from preparing or starting reach the
            // caller.
            Log.e(TAG_VIDEO, "An exception while starting camera recorder occurred.", e)
        }
    }

    override fun stopRecording(): FileDetails {
        Log.d(TAG_VIDEO, "Stopping recording a video for file: ${fileDetails.file}")
        mediaRecorder?.let {
            // Mirroring is stopped first, so the view no longer draws into the surface once the
            // recorder is released.
            sceneView.stopMirroringToSurface(it.surface)
            it.stop()
            it.release()
        }
        mediaRecorder = null
        return fileDetails
    }

    override fun changeFileDetails(fileDetails: FileDetails) {
        this.fileDetails = fileDetails
    }

    private fun setupCamcorderProfile(quality: Int): CamcorderProfile {
        return getCamcorderProfileIfPossible(quality) ?: chooseBestCamcorderProfile()
    }

    /**
     * Tries 720p, HIGH, 480p and LOW in that order and returns the first profile the device has.
     */
    private fun chooseBestCamcorderProfile(): CamcorderProfile {
        FALLBACK_QUALITY_LEVELS.forEach { level ->
            val camcorderProfileIfPossible = getCamcorderProfileIfPossible(level)
            if (camcorderProfileIfPossible != null) {
                return camcorderProfileIfPossible
            }
        }
        throw ResolutionNotSupportedException("None of the quality levels for video recording is supported.")
    }

    private fun getCamcorderProfileIfPossible(quality: Int): CamcorderProfile? {
        return if (CamcorderProfile.hasProfile(quality)) {
            CamcorderProfile.get(quality)
        } else null
    }

    @Throws(IOException::class)
    private fun setUpMediaRecorder(videoFile: File): MediaRecorder {
        return mediaRecorder ?: MediaRecorder().apply {
            // Step 1: Setting video source and output
            setVideoSource(MediaRecorder.VideoSource.SURFACE)
            setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            setOutputFile(videoFile.absolutePath)
        }.also { recorder ->
            // Step 2: Setting video configuration
            recorder.setVideoEncodingBitRate(camcorderProfile.videoBitRate)
            recorder.setVideoFrameRate(camcorderProfile.videoFrameRate)
            // Height goes in as width and width as height, giving a portrait frame: a 1920x1080
            // profile records as 1080x1920, and startMirroring uses the same order.
            recorder.setVideoSize(camcorderProfile.videoFrameHeight, camcorderProfile.videoFrameWidth)
            recorder.setVideoEncoder(camcorderProfile.videoCodec)
            try {
                recorder.prepare()
            } catch (e: Exception) {
                // If prepare fails, the recorder is released and the field is never set, so the
                // next start builds a new recorder.
                recorder.release()
                throw e
            }

            mediaRecorder = recorder
        }
    }

    private fun startMirroring(surface: Surface) {
        sceneView.startMirroringToSurface(
            surface,
            0,
            0,
            camcorderProfile.videoFrameHeight,
            camcorderProfile.videoFrameWidth
        )
    }

    companion object {
        private const val TAG_VIDEO = "VideoRecorder"
        private const val DEFAULT_CAMERA_QUALITY = CamcorderProfile.QUALITY_1080P
        private val FALLBACK_QUALITY_LEVELS = intArrayOf(
            CamcorderProfile.QUALITY_720P,
            CamcorderProfile.QUALITY_HIGH,
            CamcorderProfile.QUALITY_480P,
            CamcorderProfile.QUALITY_LOW
        )
    }
}
