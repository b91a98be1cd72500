/*
 * Lets the user open a file, named by the fileName and filePath extras, in either a 3D viewer or
 * an AR viewer. Each button wraps the extras in a VgxFileViewIntentData with its viewer type, and
 * FileActionIntentComposer turns that into an intent asynchronously; on emission the activity
 * starts the intent and finishes. The buttons are enabled only between onResume and onPause. A
 * dialog's positive button opens BaseWebActivity at the service select URL when the network is
 * available and shows a network-unavailable dialog otherwise.
 */
package net.bririvex.nomad

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import net.bririvex.nomad.filelist.FileActionIntentComposer
import net.bririvex.nomad.filelist.FileViewIntentData
import net.bririvex.nomad.filelist.VgxFileViewIntentData
import net.bririvex.nomad.filelist.VgxFileViewerType
import net.bririvex.utils.MiscUtils
import net.bririvex.vwdialogmanager.VWDialogBuilder
import net.bririvex.widget.dialog.DialogInterfaces

class VgxViewerChoosingActivity : AppCompatActivity(), DialogInterfaces.IVssNotEnabledDialog {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_vgx_viewer_choosing)

        // Either extra may be null; the values are passed to VgxFileViewIntentData unchecked.
        val fileName = intent.getStringExtra("fileName")
        val filePath = intent.getStringExtra("filePath")

        findViewById<Button>(R.id.viewIn3dButton).setOnClickListener {
            openVgxFile(
                VgxFileViewIntentData(
                fileName,
                    filePath,
                    VgxFileViewerType.VGM
            ))
        }

        findViewById<Button>(R.id.viewInArButton).setOnClickListener {
            openVgxFile(
                VgxFileViewIntentData(
                    fileName,
                    filePath,
                    VgxFileViewerType.AR
                )
            )
        }
    }

    override fun onResume() {
        super.onResume()
        // Re-enabling here pairs with the disabling in onPause, so clicks are accepted only while
        // the activity is in the foreground.
        findViewById<Button>(R.id.viewIn3dButton).isEnabled = true
        findViewById<Button>(R.id.viewInArButton).isEnabled = true
    }

    override fun onPause() {
        super.onPause()
        findViewById<Button>(R.id.viewIn3dButton).isEnabled = false
        findViewById<Button>(R.id.viewInArButton).isEnabled = false
    }

    override fun onDestroy() {
        super.onDestroy()
        // Clearing the listeners releases the lambdas that reference this activity.
        findViewById<Button>(R.id.viewIn3dButton).setOnClickListener(null)
        findViewById<Button>(R.id.viewInArButton).setOnClickListener(null)
    }

    override fun negativeVssNotEnabledButton(dialog: DialogInterface?, args: Bundle?) {}
    override fun positiveVssNotEnabledButton(dialog: DialogInterface?, args: Bundle?) {
        if (MiscUtils.isNetworkAvailable()) {
            startServiceSelectWebActivity()
        } else {
            showNetworkUnavailableDialogFromActivity()
        }
    }

    private fun openVgxFile(intentData: FileViewIntentData) {
        FileActionIntentComposer
            .getIntentForData(intentData, this)
            .subscribe {
                startActivity(it)
                // Finishing removes the chooser from the back stack once the viewer is launched.
                finish()
            }
    }

    private fun showNetworkUnavailableDialogFromActivity() {
        VWDialogBuilder()
            .setFragmentManager(supportFragmentManager)
            .setDialogTag("internet_dialog_title")
            .setDialogTitle(resources.getString(R.string.internet_dialog_title))
            .setDialogMessage(resources.getString(R.string.internet_dialog_message))
            .setNegativeButtonTextId(R.string.internet_dialog_ok)
            .show()
    }

    private fun startServiceSelectWebActivity() {
        val intent = Intent(this, BaseWebActivity::class.java)
        // This is the same extra key that BaseWebActivity reads in onCreate to get its URL.
        intent.putExtra("url_to_load", getString(R.string.service_select_url))
        startActivity(intent)
    }
}
