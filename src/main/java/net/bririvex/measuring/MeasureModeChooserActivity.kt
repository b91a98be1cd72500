/*
 * Lets the user pick polygon or room measuring and starts the chosen activity. The measurement
 * path and unit come in on the launching intent and are passed on unchanged, and a metric is
 * recorded for the choice. Room measuring is allowed only when the intent flags the user as VSS.
 * Otherwise a dialog is shown, and its positive button opens service selection if the network is
 * up, or else a network dialog.
 */
package net.bririvex.measuring

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.ViewGroup
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import net.bririvex.measuring.ar.polygons.ui.MeasurePolygonsActivity
import net.bririvex.measuring.ar.room.ui.MeasureRoomActivity
import net.bririvex.measuring.bridge.ResourceProvider
import net.bririvex.measuring.bridge.trackMetric
import net.bririvex.measuring.dialogs.DialogComposer
import net.bririvex.measuring.dialogs.MeasureDialogInterfaces

class MeasureModeChooserActivity : AppCompatActivity(), MeasureDialogInterfaces.VssNotEnabledDialog {

    /**
     * `!!` runs on first access, so a missing extra throws when a mode is clicked, not at launch.
     */
    private val measurementPath: String by lazy { intent.getStringExtra("measurementPath")!! }
    private val unitSettings: String by lazy { intent.getStringExtra("measurementUnit")!! }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_measure_mode_chooser)
    }

    /**
     * Listeners are set on every start; each assignment replaces the previous one.
     */
    override fun onStart() {
        super.onStart()
        val polygonGroup = findViewById<ViewGroup>(R.id.polygonLayout)
        val roomGroup = findViewById<ViewGroup>(R.id.roomLayout)
        val backButton = findViewById<ImageView>(R.id.backButton)
        polygonGroup.setOnClickListener {
            startMeasure3dPolygonActivity()
        }
        roomGroup.setOnClickListener {
            startMeasureRoomActivityIfVssUser()
        }
        backButton.setOnClickListener {
            finish()
        }
    }

    /**
     * Called back by the VSS dialog through `MeasureDialogInterfaces`.
     */
    override fun positiveVssNotEnabledButton(dialog: DialogInterface, args: Bundle) {
        if (ResourceProvider.isNetworkAvailable()) {
            ResourceProvider.startServiceSelectWebActivity.invoke()
        } else {
            showNetworkUnavailableDialog()
        }
    }

    private fun startMeasureRoomActivityIfVssUser() {
        // The flag defaults to false, so an intent without it always gets the dialog.
        if (intent.getBooleanExtra("isUserVss", false)) {
            startMeasureRoomActivity()
        } else {
            showVssNotEnabledDialog()
        }
    }

    private fun startMeasureRoomActivity() {
        val intent = Intent(this, MeasureRoomActivity::class.java)
        intent.putExtra("measurementPath", measurementPath)
        intent.putExtra("measurementUnit", unitSettings)
        startActivityForResult(intent, 1)
        trackMetric(ResourceProvider.measureMetricsProvider.roomWorkflowChosenTag)
        // Finishing removes the chooser, so backing out of measuring skips this screen.
        finish()
    }

    private fun startMeasure3dPolygonActivity() {
        val intent = Intent(this, MeasurePolygonsActivity::class.java)
        intent.putExtra("measurementPath", measurementPath)
        intent.putExtra("measurementUnit", unitSettings)
        startActivityForResult(intent, 1)
        trackMetric(ResourceProvider.measureMetricsProvider.polygonWorkflowChosenTag)
        finish()
    }

    private fun showVssNotEnabledDialog() {
        DialogComposer().showVssNotEnabledDialog(supportFragmentManager, resources)
    }

    private fun showNetworkUnavailableDialog() {
        DialogComposer().showNetworkUnavailableDialog(supportFragmentManager, resources)
    }

    override fun negativeVssNotEnabledButton(dialog: DialogInterface, args: Bundle) {

    }
}
