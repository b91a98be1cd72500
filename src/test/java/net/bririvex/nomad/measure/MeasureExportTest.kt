package net.bririvex.nomad.measure

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.PopupWindow
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.text.PDFTextStripper
import java.io.File
import net.bririvex.folderchooser.Loading
import net.bririvex.folderchooser.SubdirsList
import net.bririvex.folderchooser.bridge.ResourceProvider
import net.bririvex.folderchooser.network.FolderChooserActivityNetwork
import net.bririvex.folderchooser.presenter.FolderChooserViewModel
import net.bririvex.nomad.R
import net.bririvex.nomad.database.LocalFilesDataSource
import net.bririvex.nomad.jobs.ServerSession
import net.bririvex.nomad.jobs.ServerSession.until
import net.bririvex.nomad.session.Session
import net.bririvex.utils.Paths
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import stubserver.StubServer

/**
 * J32 and J34 from the Measure tab's context menu of a measurement, for a signed-in user: the folder
 * chooser walks the stub server's folders (through the bridge the fragment sets) and returns the
 * chosen one; the PDF export draws the measurement into that folder and queues the file for upload;
 * the VWX export of a paid user posts the measure job, whose output lands in that folder.
 */
@RunWith(RobolectricTestRunner::class)
class MeasureExportTest {

    @get:Rule
    val temp = TemporaryFolder()

    private lateinit var server: StubServer
    private lateinit var data: File
    private lateinit var controller: ActivityController<AppCompatActivity>
    private lateinit var fragment: MeasureEntryFragment

    @Before
    fun setUp() {
        data = temp.newFolder("data")
        server = ServerSession.start(data)
    }

    @After
    fun tearDown() {
        try {
            if (::controller.isInitialized) controller.pause().stop().destroy()
        } finally {
            ServerSession.stop(server)
        }
    }

    private fun openMeasureTab(vss: Boolean) {
        ServerSession.signIn(vss)
        File("stubs/server/seed/files/samples/s3/Sample Files/Room measurement.json")
            .copyTo(File(Session.requireUser().userMeasurementsDirectory, "Hall.json"), overwrite = true)
        controller = Robolectric.buildActivity(AppCompatActivity::class.java).setup()
        fragment = MeasureEntryFragment()
        controller.get().supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        until { true }
    }

    /** Taps an item of the measurement's context menu; the fragment asks for a folder from the folder chooser. */
    private fun contextMenu(item: Int): Intent {
        val list = fragment.requireView().findViewById<RecyclerView>(R.id.recyclerView)
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1000, 2000)
        val row = (0 until list.childCount).map { list.getChildAt(it) }
            .single { it.findViewById<TextView>(R.id.textViewFileName).text.toString() == "Hall" }
        val button = row.findViewById<MeasureContextMenuButton>(R.id.file_options_button)
        button.performClick()
        until { true }
        val popup = generateSequence<Class<*>>(button.javaClass) { it.superclass }
            .mapNotNull { it.declaredFields.firstOrNull { f -> f.name == "popupWindow" } }.first()
            .apply { isAccessible = true }.get(button) as PopupWindow
        popup.contentView.findViewById<View>(item).performClick()
        until { true }
        val request = shadowOf(controller.get()).nextStartedActivityForResult
        assertEquals(FolderChooserActivityNetwork::class.java.name, request.intent.component!!.className)
        return request.intent
    }

    /**
     * The folder chooser's model on what the fragment put in the chooser's bridge (the stub server's
     * storages and folders): opens the default root, walks the folders named, and gives back the
     * current folder as the chooser's select button does.
     */
    private fun choose(request: Intent, vararg path: String, walk: (FolderChooserViewModel) -> Unit = {}) {
        val chooser = FolderChooserViewModel()
        chooser.init(ServerSession.awaitSingle(ResourceProvider.rootsProvider()))
        walk(chooser)
        for (name in path) {
            until { chooser.viewState.value!!.listState is SubdirsList }
            chooser.changeDirectory(subdirs(chooser).single { it.directoryName == name })
        }
        until { chooser.viewState.value!!.listState != Loading }
        shadowOf(controller.get()).receiveResult(request, Activity.RESULT_OK,
            Intent().putExtra("selectedDir", chooser.getCurrentDirectory().uri))
        until { true }
    }

    private fun subdirs(chooser: FolderChooserViewModel) = (chooser.viewState.value!!.listState as SubdirsList).subdirs

    @Test
    fun pdfExportWritesThePdfIntoTheChosenFolderAndQueuesItsUpload() {
        openMeasureTab(vss = false)
        choose(contextMenu(R.id.generate_pdf_layout), "Projects") { chooser ->
            until { chooser.viewState.value!!.listState is SubdirsList }
            assertEquals(listOf("Measurements", "Photos", "Projects"), subdirs(chooser).map { it.directoryName })
            chooser.changeDirectory(subdirs(chooser).single { it.directoryName == "Photos" })
            until { chooser.viewState.value!!.listState is SubdirsList }
            assertEquals(listOf("Chair", "Lamp"), subdirs(chooser).map { it.directoryName })
            chooser.goToPreviousDir()
        }

        val pdf = File(Paths.userS3Directory(), "Projects").listFiles()!!.single { it.name.startsWith("Hall_") && it.name.endsWith(".pdf") }
        // The 4 m by 5 m floor, labelled in the unit setting (feet and inches).
        val text = PDDocument.load(pdf).use { PDFTextStripper().getText(it) }
        assertTrue(text, text.contains("13' 1 1/2\"") && text.contains("16' 4 3/4\""))
        assertTrue(LocalFilesDataSource(controller.get()).isFileUnuploaded(pdf.path, pdf.name))
    }

    @Test
    fun vwxExportOfAPaidUserPostsTheMeasureJob() {
        openMeasureTab(vss = true)
        choose(contextMenu(R.id.generate_vwx_file_layout), "Projects")

        until { ShadowToast.getTextOfLatestToast() == fragment.getString(R.string.filelist_job_submitted_toast) }
        // The measurement went up to the user's internal storage, and the job's output comes into Projects.
        assertTrue(File(data, "files/demo/internal/measurements/Hall/Hall.json").exists())
        until(20000) { File(data, "files/demo/s3/Projects/Hall.vwx").exists() }
    }
}
