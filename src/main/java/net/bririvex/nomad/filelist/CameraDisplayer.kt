/*
 * Builds the intents that open the camera, photogrammetry and photogrammetry tour screens, each
 * carrying the current folder's resource URI under DESTINATION_FOLDER_RES_URI. The URI is fetched
 * through the supplied function each time an intent is built, so it reflects the state at that
 * moment. The camera and photogrammetry builders also return the request code to launch with.
 * intentForPermissionsResult reuses those builders after a permission result.
 */
package net.bririvex.nomad.filelist

import android.content.Context
import android.content.Intent

import java.lang.ref.WeakReference

import net.bririvex.nomad.camera.BaseCameraActivity
import net.bririvex.nomad.camera.CameraPermissionUtil
import net.bririvex.nomad.camera.CameraScreenActivity
import net.bririvex.nomad.camera.PHOTOGRAMMETRY_REQUEST_ID
import net.bririvex.nomad.camera.PhotogrammetryActivity
import net.bririvex.nomad.data.PreferencesConstants
import net.bririvex.nomad.data.metrics.MetricsEventHandler
import net.bririvex.nomad.tour.PhotogrammetryTourActivity

class CameraDisplayer(
    private val context: WeakReference<Context>,
    private val acquireCurrentFolderResourceUriFromState: () -> String) {

  /**
   * Returns null unless CameraPermissionUtil runs the first callback; then code 1 gives the camera
   * pair, 2 gives the photogrammetry pair, and any other code throws IllegalArgumentException.
   */
  fun intentForPermissionsResult(requestCode: Int, grantResults: IntArray): Pair<Intent, Int>? {
    var pair: Pair<Intent, Int>? = null
    CameraPermissionUtil.onRequestPermissionResult(requestCode, grantResults,
        {
          pair = when (requestCode) {
            1 -> {
              getCameraIntent()
            }

            2 -> {
              getPhotogrammetryIntent()
            }

            else -> {
              throw IllegalArgumentException("Unexpected request code $requestCode")
            }
          }
        }, {})

    return pair
  }

  /**
   * Get photos to 3D camera display intent
   */
  fun getCameraIntent(): Pair<Intent, Int> {
    // Both camera builders log this same metrics event.
    MetricsEventHandler.trackUserActionFileList("photos_to_3d_menu_option_clicked")
    val intent = Intent(context.get(), CameraScreenActivity::class.java)
    intent.putExtra(
        "DESTINATION_FOLDER_RES_URI",
        acquireCurrentFolderResourceUriFromState.invoke()
    )
    return Pair(intent, BaseCameraActivity.CAMERA_SCREEN_REQUEST)
  }

  /**
   * Get photos to 3D photogrammetry display intent
   */
  fun getPhotogrammetryIntent(): Pair<Intent, Int> {
    MetricsEventHandler.trackUserActionFileList("photos_to_3d_menu_option_clicked")
    val intent = Intent(context.get(), PhotogrammetryActivity::class.java)
    intent.putExtra(
        "DESTINATION_FOLDER_RES_URI",
        acquireCurrentFolderResourceUriFromState.invoke()
    )
    return Pair(intent, PHOTOGRAMMETRY_REQUEST_ID)
  }

  /**
   * Get photogrammetry tour intent
   */
  fun getPhotogrammetryTourIntent(): Intent {
    // The tour is marked as shown when the intent is built, whether or not it is ever launched.
    PreferencesConstants.setIsPhotogrammetryTourShown(true)
    val intent = Intent(context.get(), PhotogrammetryTourActivity::class.java)
    intent.putExtra(
        "DESTINATION_FOLDER_RES_URI",
        acquireCurrentFolderResourceUriFromState.invoke()
    )
    return intent
  }
}
