/*
 * Hosts the photogrammetry onboarding tour and decides where the user goes when the primary button
 * is pressed. Users without isVss see a dialog that leads to a service-selection web page or to a
 * network warning. All other users go through the camera permission check and on to
 * PhotogrammetryActivity. The destination folder URI from the launching intent is the only state
 * kept across these steps, and it is forwarded unchanged. Adding the tour fragment and saving or
 * restoring its selected page are left to helpers inherited through TourInterfaces, which the
 * matching lifecycle callbacks call.
 */
package net.bririvex.nomad.tour

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import net.bririvex.nomad.BaseWebActivity
import net.bririvex.nomad.R
import net.bririvex.nomad.camera.CameraPermissionUtil
import net.bririvex.nomad.camera.PHOTOGRAMMETRY_REQUEST_ID
import net.bririvex.nomad.camera.PhotogrammetryActivity
import net.bririvex.nomad.data.metrics.MetricsEventHandler
import net.bririvex.nomad.session.Session
import net.bririvex.utils.MiscUtils
import net.bririvex.vwdialogmanager.VWDialogBuilder
import net.bririvex.widget.dialog.DialogInterfaces

class PhotogrammetryTourActivity : AppCompatActivity(), TourInterfaces, DialogInterfaces.IVssNotEnabledDialog {

    /**
     * Stays empty when the launching intent has no DESTINATION_FOLDER_RES_URI extra;
     * startPhotogrammetryActivity then finishes without launching anything.
     */
    private var destinationFolderResourceUri = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_tour)

        // Get the folder to save the photogrammetry set.
        val destinationFolder = intent.getStringExtra("DESTINATION_FOLDER_RES_URI")
        if (destinationFolder != null) {
            destinationFolderResourceUri = destinationFolder
        }

        setupActionBar()
        // Passes this activity as the button listener, so the tour's two buttons call
        // onPrimaryActionButtonClicked and onSecondaryActionButtonClicked below.
        addTourFragmentWithButtons(supportFragmentManager, this)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle?) {
        super.onRestoreInstanceState(savedInstanceState)
        restoreTourState(savedInstanceState, supportFragmentManager)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        saveTourState(outState, supportFragmentManager)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        // The success lambda only acts for request code 2, the code that
        // getPermissionAndStartPhotogrammetry passes to requestPermissions, so the two must stay
        // equal; the failure lambda closes the activity.
        CameraPermissionUtil.onRequestPermissionResult(requestCode, grantResults, {
            if (requestCode == 2) {
                startPhotogrammetryActivity()
            }
        }, { finish() })
    }

    override fun buildTourFragment() = PhotogrammetryTourFragment()

    override fun onSecondaryActionButtonClicked() = startHelpWebActivity()

    override fun onPrimaryActionButtonClicked() {
        closeOnboarding()
    }

    /**
     * Handles the positive button of the Vss-not-enabled dialog; without a network connection, no
     * web page opens, a warning dialog appears instead, and this activity stays open.
     */
    override fun positiveVssNotEnabledButton(dialog: DialogInterface, args: Bundle?) {
        if (MiscUtils.isNetworkAvailable()) {
            startServiceSelectWebActivity()
        } else {
            showNetworkUnavailableDialog()
        }
    }

    override fun negativeVssNotEnabledButton(dialog: DialogInterface, args: Bundle?) {
        finish()
    }

    private fun closeOnboarding() {
        // Users whose isVss flag is false are stopped here with a dialog; only the others reach
        // the camera permission check.
        if(!Session.requireUser().isVss) {
            showVssNotEnabledDialog()
        } else {
            getPermissionAndStartPhotogrammetry()
        }
    }

    private fun getPermissionAndStartPhotogrammetry() {
        // When the permission is already granted, the photogrammetry screen opens at once;
        // otherwise the result of the request arrives later in onRequestPermissionsResult.
        CameraPermissionUtil.handleCameraPermission(this) { permissionGranted, requiredPermissions ->
            if (permissionGranted) {
                startPhotogrammetryActivity()
            } else {
                ActivityCompat.requestPermissions(
                    this,
                    requiredPermissions,
                    2
                )
            }
        }
    }

    internal fun startPhotogrammetryActivity() {
        // With an empty folder URI nothing is launched, but the finish call below still runs, so
        // both branches end this activity.
        if (destinationFolderResourceUri.isNotEmpty()) {
            MetricsEventHandler.trackUserActionFileList("photos_to_3d_menu_option_clicked")
            val photogrammetrySelectObjectIntent =
                Intent(this, PhotogrammetryActivity::class.java).apply {
                    putExtra(
                        "DESTINATION_FOLDER_RES_URI",
                        destinationFolderResourceUri
                    )
                }
            startActivityForResult(photogrammetrySelectObjectIntent, PHOTOGRAMMETRY_REQUEST_ID)
        }
        finish()
    }

    private fun showVssNotEnabledDialog() {
        VWDialogBuilder()
            .setFragmentManager(supportFragmentManager)
            .setListenersInterface(DialogInterfaces.IVssNotEnabledDialog::class.java)
            .setDialogTitle(getString(R.string.filelist_vss_not_enabled_dialog_title))
            .setDialogMessage(getString(R.string.filelist_vss_not_enabled_dialog_message))
            .setPositiveButtonTextId(R.string.dialog_more_info)
            .setNegativeButtonTextId(R.string.dialog_cancel)
            .show()
    }

    private fun startServiceSelectWebActivity() {
        val selectAddressIntent = Intent(this, BaseWebActivity::class.java).apply {
            putExtra("url_to_load", getString(R.string.service_select_url))
        }
        startActivity(selectAddressIntent)
        finish()
    }

    /**
     * Shown with a tag and only a negative button, after the positive Vss dialog button finds no
     * network.
     */
    private fun showNetworkUnavailableDialog() {
        VWDialogBuilder()
            .setFragmentManager(supportFragmentManager)
            .setDialogTag("internet_dialog_title")
            .setDialogTitle(getString(R.string.internet_dialog_title))
            .setDialogMessage(getString(R.string.internet_dialog_message))
            .setNegativeButtonTextId(R.string.internet_dialog_ok)
            .show()
    }

    /**
     * Unlike startServiceSelectWebActivity, this does not call finish, so the tour stays beneath
     * the help page.
     */
    private fun startHelpWebActivity() {
        val selectAddressIntent = Intent(this, BaseWebActivity::class.java).apply {
            putExtra("url_to_load", HELP_WEB_URL)
        }
        startActivity(selectAddressIntent)
    }

    private fun setupActionBar() {
        // Does nothing when the activity has no support action bar.
        supportActionBar?.run {
            navigationMode = ActionBar.NAVIGATION_MODE_STANDARD
            setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME)
        }
    }

    companion object {
        /**
         * Help page address, passed as url_to_load to BaseWebActivity.
         */
        const val HELP_WEB_URL =
            "https://cloud.example/portal/help/pages/capture-photos-for-3d-models/?app=APP"
    }
}
