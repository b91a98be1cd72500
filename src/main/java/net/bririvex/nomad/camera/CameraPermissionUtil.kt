
/*
 * Checks the camera permission and reacts to the result of a permission request.
 * onRequestPermissionResult acts only on its two request codes: it logs an allowed or denied
 * metric and runs the matching callback. handleCameraPermission reports to its caller whether the
 * permission is granted, together with the permissions it checked.
 */
package net.bririvex.nomad.camera

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import net.bririvex.nomad.data.metrics.MetricsEventHandler

object CameraPermissionUtil {

const val CAMERA_REQUEST_PERMISSIONS_CODE = 1
const val PHOTOGRAMMETRY_REQUEST_PERMISSIONS_CODE = 2

@JvmStatic
fun onRequestPermissionResult(requestCode: Int, grantResults: IntArray, whenAllGrantedAction: () -> Unit = {}, whenPermissionDeniedAction: () -> Unit = {}): Boolean {
    // A result for any other request code runs no callback, logs no metric and returns false.
    if (requestCode == CAMERA_REQUEST_PERMISSIONS_CODE || requestCode == PHOTOGRAMMETRY_REQUEST_PERMISSIONS_CODE) {
        // An empty grantResults means the request was interrupted, so it counts as not granted.
        val allGranted = grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }
        if (allGranted) {
            MetricsEventHandler.trackUserActionCamera("user_allowed_camera_permission")
            whenAllGrantedAction()
        } else {
            MetricsEventHandler.trackUserActionCamera("user_denied_camera_permission")
            whenPermissionDeniedAction()
        }

        return allGranted
    }

    return false
}

@JvmStatic
fun handleCameraPermission(context: Context, action: (Boolean, Array<String>) -> Unit) {
    val requiredPermissions = arrayOf(Manifest.permission.CAMERA)

    // Each required permission is checked one by one, so adding one to the array is enough to
    // include it in the check.
    val permissionResults = requiredPermissions.indices.map { i -> ContextCompat.checkSelfPermission(context, requiredPermissions[i]) }
    val allAreGranted: Boolean = permissionResults.all {
        it == PackageManager.PERMISSION_GRANTED
    }
    // The caller gets the checked permission array alongside the flag.
    action(allAreGranted, requiredPermissions)
}
}
