/*
 * This test drives StatusViewModel against the stub server. setUp writes House.vwx to the server
 * and collects each status event once, through contentIfNotHandled. The test makes the model
 * active and online and waits for the notification stream. It then starts an EXPORT_PDF job
 * through APIClient and follows JobProgressReceived events until the job finishes. Finally,
 * view-file URLs give FileAvailable for an existing output and FileNotAvailable for a missing one.
 */
package net.bririvex.nomad.status

import java.io.File
import java.net.URLEncoder
import net.bririvex.nomad.data.api.retrofit.APIClient
import net.bririvex.nomad.data.jobs.JobsManager
import net.bririvex.nomad.jobs.JobRequestComposer
import net.bririvex.nomad.jobs.ServerRule
import net.bririvex.nomad.jobs.ServerSession
import net.bririvex.nomad.jobs.ServerSession.await
import net.bririvex.nomad.jobs.ServerSession.until
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The status page's view model goes online (user and session cookies), then is fed the
 * progress of a running job over the notification stream until the job completes with its output
 * file; "view file" on the page opens the output when it exists and reports it when it doesn't.
 */
@RunWith(RobolectricTestRunner::class)
class StatusViewModelTest {

    @get:Rule
    val stub = ServerRule()
    private val events = mutableListOf<StatusEvent>()
    private lateinit var viewModel: StatusViewModel

    @Before
    fun setUp() {
        File(stub.data, "files/demo/s3/Projects/House.vwx").writeText("a house drawing")
        viewModel = StatusViewModel()
        // contentIfNotHandled yields each event's content only once, so events holds no repeats
        // from re-delivery.
        viewModel.statusEventsLiveData.observeForever { event -> event.contentIfNotHandled?.let { events.add(it) } }
    }

    @After
    fun tearDown() {
        // Guarded because setUp may fail before the view model exists.
        if (::viewModel.isInitialized) viewModel.onViewInactive()
    }

    @Test
    fun followsARunningJobToItsOutputAndOpensIt() {
        viewModel.onViewActive()
        viewModel.switchToOnline()
        until { StatusEvent.Online in events }
        // Waits for the stream before the job is created, so no progress message is sent before
        // the model listens.
        ServerSession.awaitStreamConnected()

        val api = APIClient.getInstance()
        val house = await(api.file("/restapi/public/v2/s3/file/o:demo/p:Projects/House.vwx/", false, false)).body()!!
        await(api.createJob(JobRequestComposer(JobsManager.JobType.EXPORT_PDF).composeJobRequestFromFileAsset(house)))
        // Recomputed on each call from the events collected so far.
        val progress = { events.filterIsInstance<StatusEvent.JobProgressReceived>().map { it.jobsPair } }
        until { progress().any { it.first.isFinished } }

        val (event, job) = progress().last()
        assertEquals("complete", event.status)
        assertEquals("Projects/House.pdf", job.outputfile)
        // The first progress event must still be unfinished, showing the job was followed while
        // running.
        assertEquals(false, progress().first().first.isFinished)

        // The URL carries a URL-encoded JSON file reference, built by viewFile.
        viewModel.onUrlClicked(viewFile("Projects/House.pdf"))
        until { events.last() is StatusEvent.FileAvailable }
        assertEquals("House.pdf", (events.last() as StatusEvent.FileAvailable).asset.name)
        viewModel.onUrlClicked(viewFile("Projects/Gone.pdf"))
        until { events.last() == StatusEvent.FileNotAvailable }
    }

    /**
     * A task URL like those the status page sends, with a view_file parameter naming owner, path,
     * s3 storage and file type.
     */
    private fun viewFile(path: String) = "webview.v1/task/2?view_file=" +
        URLEncoder.encode("""{"owner":"demo","path":"$path","storage_type":"s3","file_type":"file"}""", "UTF-8")
}
