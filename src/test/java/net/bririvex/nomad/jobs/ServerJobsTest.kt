package net.bririvex.nomad.jobs

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import io.reactivex.disposables.CompositeDisposable
import java.io.File
import net.bririvex.nomad.R
import net.bririvex.nomad.data.FileInfo
import net.bririvex.nomad.data.api.retrofit.APIClient
import net.bririvex.nomad.data.fileinfo.FileInfoFactory
import net.bririvex.nomad.data.jobs.JobsManager
import net.bririvex.nomad.filelist.FileListViewModel
import net.bririvex.nomad.jobs.ServerSession.await
import net.bririvex.nomad.jobs.ServerSession.click
import net.bririvex.nomad.jobs.ServerSession.texts
import net.bririvex.nomad.jobs.ServerSession.until
import net.bririvex.nomad.main.TabsActivity
import net.bririvex.nomad.notifications.NotificationStream
import net.bririvex.nomad.notifications.data.file.JobCompletedFilePayloadData
import net.bririvex.nomad.notifications.data.jobs.JobEventData
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/**
 * Processing jobs for a paid-service user: process to PDF from a drawing's ⋮ menu on the Files screen
 * (the drawing's row shows its running job, and the PDF's row appears in the open folder when the
 * job ends), and from the Files screen's view model (what its generate-3D and photogrammetry
 * dialogs start): the job is submitted, its progress arrives over the notification stream, and its
 * output appears through a socket event.
 */
@RunWith(RobolectricTestRunner::class)
class ServerJobsTest {

    @get:Rule
    val stub = ServerRule(vss = true)
    private val data get() = stub.data
    private lateinit var viewModel: FileListViewModel
    private val api get() = APIClient.getInstance()
    private val disposables = CompositeDisposable()
    private val completed = mutableListOf<JobEventData>()
    private val listener = object : JobsManager.IJobsEventsListener {
        override fun onJobCompleted(data: JobEventData) { completed.add(data) }
    }

    @Before
    fun setUp() {
        File(data, "files/demo/s3/Projects/House.vwx").writeText("a house drawing")
        NotificationStream.getInstance().start()
        ServerSession.awaitStreamConnected()
        viewModel = FileListViewModel(RuntimeEnvironment.getApplication())
        viewModel.jobsManager.subscribe(listener)
    }

    @After
    fun tearDown() {
        if (::viewModel.isInitialized) viewModel.jobsManager.unsubscribe()
        disposables.dispose()
    }

    /** The list's model of a file, made as the file list makes it from the server's answer. */
    private fun file(path: String): FileInfo = FileInfoFactory.createFileInfoFromServerModel(
        Gson().fromJson(Gson().toJson(await(api.file("/restapi/public/v2/s3/file/o:demo/p:$path/", false, false)).body()), FileInfo::class.java), false)

    @Test
    @Config(qualifiers = "w360dp-h2000dp")
    fun processToPdfFromTheDrawingsMenuShowsItsJobAndThenItsPdfInTheOpenFolder() {
        val tabs = stub.launch(TabsActivity::class.java).get()
        val list = { tabs.findViewById<RecyclerView>(R.id.fileListRecyclerView) }
        val row = { name: String -> (0 until list().childCount).map { list().getChildAt(it) }.firstOrNull { name in texts(it) } }
        val running = { row("House.vwx")?.findViewById<View>(R.id.job_running)?.isShown == true }
        until { row("Projects") != null }
        click(list(), "Projects")

        // the drawing's ⋮, its popup's Generate PDF and the dialog's Yes, as a finger does
        until { row("House.vwx")?.findViewById<View>(R.id.file_options_button)?.performClick() == true }
        click(shadowOf(tabs.application).latestPopupWindow.contentView, "Generate PDF")
        click(ShadowDialog.getLatestDialog().window!!.decorView, "Yes")
        until { running() }
        until { row("House.pdf") != null && !running() }
        assertTrue(File(data, "files/demo/s3/Projects/House.pdf").readText(Charsets.ISO_8859_1).startsWith("%PDF"))
    }

    @Test
    fun generate3dEndsWithTheModelFilesRelatedToTheDrawing() {
        val done = mutableListOf<JobCompletedFilePayloadData>()
        disposables.add(NotificationStream.getJobCompletedFileFlowable().subscribe { done.add(it) })

        viewModel.selectSingleItem(file("Projects/House.vwx"))
        viewModel.startDistillJob()
        until { completed.isNotEmpty() && done.isNotEmpty() }

        assertEquals("Projects/House.vwx", done.single().asset.path)
        assertEquals(listOf("s3/Projects/House.vwg", "s3/Projects/House.vgx"), done.single().related.map { it.path })
    }

    @Test
    fun photogrammetryFromAFolderOfPhotosMakesAModel() {
        val chair = FileInfoFactory.createFileInfoFromFolderAsset(await(api.folder("/restapi/public/v2/s3/folder/o:demo/p:Photos/Chair/")).body()!!)
        viewModel.selectSingleItem(chair)
        var paths: List<String>? = null
        disposables.add(viewModel.getImagesFromSelectedItems().subscribe { paths = it })
        until { paths != null }

        viewModel.startPhotogrammetryJob("Chair model", paths!!)
        until { completed.isNotEmpty() }

        assertEquals(5, paths!!.size)
        assertTrue(File(data, "files/demo/s3/Chair model/Chair model.vgx").readText().startsWith("Stand-in photogrammetry output from 5 images"))
    }
}
