/*
 * These Robolectric tests exercise the Shared with me tab against the stub server. They cover the
 * guest's sample link, shared folders, Home mounts, presentation links and links added by QR code.
 * openSignedIn signs in, launches TabsActivity (with a DeeplinkUri extra when a link is given) and
 * waits for "Team Project". The guest tests launch without signing in. Texts are read from the
 * activity's decor view and matched by click and longClick. A file that is opened goes through the
 * emulated DownloadManager until the tabs start a viewer, and Home membership is checked in the
 * server's state.json.
 */
package net.bririvex.nomad.sharedwithme

import android.app.Activity
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.view.View
import com.google.gson.JsonParser
import device.DeviceDownloadService
import java.io.File
import net.bririvex.barcodescanner.QRCodeScannerActivity
import net.bririvex.nomad.R
import net.bririvex.nomad.jobs.ServerRule
import net.bririvex.nomad.jobs.ServerSession
import net.bririvex.nomad.jobs.ServerSession.BASE
import net.bririvex.nomad.jobs.ServerSession.click
import net.bririvex.nomad.jobs.ServerSession.longClick
import net.bririvex.nomad.jobs.ServerSession.texts
import net.bririvex.nomad.jobs.ServerSession.until
import net.bririvex.nomad.main.TabsActivity
import net.bririvex.nomad.pdfviewer.PdfViewerActivity
import net.bririvex.vgm.VGMViewerActivity
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/**
 * "Shared with me" against the stub server (the guest's sample files link, shares, folders,
 * Home), links added by QR code and presentation links. The screen is tall: a folder lists
 * its files newest first, and the seed's files differ in time only by how fast the server wrote them.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h2000dp")
class SharedWithMeTest {

    /**
     * The rule runs the stub server for each test and provides its data folder and launch.
     */
    @get:Rule
    val server = ServerRule(vss = null)

    /**
     * Each test sets controller before tabs or screen is read; the lateinit fails otherwise.
     */
    private lateinit var controller: ActivityController<TabsActivity>
    private val tabs get() = controller.get()
    /**
     * Only the activity's own window: dialogs have their own windows and are read through them.
     */
    private val screen get() = tabs.window.decorView

    /** Signs in and opens the tabs on Shared with me (on [link], as a link opened from outside does). */
    private fun openSignedIn(link: String? = null) {
        ServerSession.signIn()
        // With no link, the extra is put as a null string.
        controller = server.launch(TabsActivity::class.java, Intent().putExtra("DeeplinkUri", link))
        // Only without a link does the test switch tabs itself; with a link, the wait below
        // expects the list to show anyway.
        if (link == null) tabs.onSharedWithMeClicked()
        until { "Team Project" in texts(screen) }
    }

    @Test
    fun aGuestGetsTheSampleFilesLinkAndOpensItsFolder() {
        ServerSession.guest()
        controller = server.launch(TabsActivity::class.java)
        until { "Sample Files" in texts(screen) }
        click(screen, "Sample Files")
        until { texts(screen).containsAll(listOf("Sample chair.vgx", "Sample house.vwx")) }
    }

    @Test
    fun aGuestOpensASampleFileComesBackAndOpensAnother() {
        ServerSession.guest()
        controller = server.launch(TabsActivity::class.java)
        until { "Sample Files" in texts(screen) }
        click(screen, "Sample Files")
        until { "Sample plan.pdf" in texts(screen) }
        click(screen, "Sample plan.pdf")
        // The download dialog lives in its own window, so its texts come from the dialog's decor
        // view.
        until { ShadowDialog.getLatestDialog()?.let { it.isShowing && "Downloads" in texts(it.window!!.decorView) } == true }
        assertEquals(PdfViewerActivity::class.java.name, opened().component!!.className)

        // back from the viewer: the folder is refreshed and its next file opens
        val refreshing = mutableListOf<Boolean>()
        // Records every refreshing value from now on, so a short true-then-false is not missed
        // between polls.
        tabs.supportFragmentManager.fragments.filterIsInstance<SharedWithMeFragment>().single()
            .viewModel.isRefreshingLiveData.observeForever { refreshing += it }
        // Pausing and resuming stands in for coming back from the viewer; the wait needs a true
        // seen and the latest value false.
        controller.pause().resume()
        until { true in refreshing && !refreshing.last() }
        click(screen, "Sample house.vwx")
        val viewer = opened()
        assertEquals(VGMViewerActivity::class.java.name, viewer.component!!.className)
        // the viewer is given the drawing's 3D project, its related .vwg
        val project = File(server.data, "files/samples/internal/s3/Sample Files/Sample house.vwg")
        // Compares bytes: the file passed in the "vwg" extra must equal the server's Sample
        // house.vwg.
        assertArrayEquals(project.readBytes(), File(viewer.getStringExtra("vwg")!!).readBytes())
    }

    /** Runs the phone's download service until the app starts the activity that opens the downloaded file. */
    private fun opened(): Intent {
        val downloads = tabs.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        var started: Intent? = null
        // Each pass runs pending downloads and then checks for a started activity;
        // nextStartedActivity consumes it, so it is kept in started.
        until { DeviceDownloadService.runAll(downloads); started = shadowOf(tabs).nextStartedActivity; started != null }
        return started!!
    }

    @Test
    fun aSharedFolderOpensAndIsAddedToHomeAndRemovedFromIt() {
        openSignedIn()
        click(screen, "Team Project")
        until { texts(screen).containsAll(listOf("Site plan.pdf", "Notes.txt")) }
        tabs.onBackPressed()
        // Back must return to the list: the folder's name shows and its contents no longer do.
        until { "Team Project" in texts(screen) && "Notes.txt" !in texts(screen) }

        longClick(screen, "Team Project")
        tabs.findViewById<View>(R.id.add_remove_from_home_action_item).performClick()
        // Adding to Home is checked on the server side, as one entry in the mounts array.
        until { mounts() == 1 }

        val fragment = tabs.supportFragmentManager.fragments.filterIsInstance<SharedWithMeFragment>().single()
        // Waits until the model marks the folder mounted, so the next long click offers removal.
        until { fragment.viewModel.sharedWithMeModels.value!!.single { it.name == "Team Project" }.flags?.isMounted == true }
        longClick(screen, "Team Project")
        tabs.findViewById<View>(R.id.add_remove_from_home_action_item).performClick()
        // button1 is the dialog's positive button, which confirms the removal.
        ShadowDialog.getLatestDialog().findViewById<View>(android.R.id.button1).performClick()
        until { mounts() == 0 }
    }

    /**
     * Re-reads state.json on each call, so polling sees the server's latest writes.
     */
    private fun mounts(): Int =
        JsonParser.parseString(File(server.data, "state.json").readText()).asJsonObject.getAsJsonArray("mounts").size()

    @Test
    fun aPresentationLinkOpensInTheBrowserAndStaysInTheList() {
        val presentation = "$BASE/presentations/p7c41d2/"
        openSignedIn(presentation)
        // On launch the deep link both starts an activity and puts the presentation in the list;
        // both are awaited.
        until { "Site walkthrough" in texts(screen) && shadowOf(tabs).peekNextStartedActivity() != null }
        // The first started activity, consumed here, carries the presentation URL itself.
        assertEquals(presentation, shadowOf(tabs).nextStartedActivity.dataString)

        click(screen, "Site walkthrough")
        // A tap on the row starts a new ACTION_VIEW for the same URL, which is taken as the
        // browser.
        val browser = shadowOf(tabs).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browser.action)
        assertEquals(presentation, browser.dataString)
    }

    /** The floating menu's "scan", then the scanner's answer. */
    private fun scan(text: String) {
        tabs.findViewById<View>(R.id.filelist_fab_scan_barcode).performClick()
        val scanner = shadowOf(tabs).nextStartedActivityForResult
        assertEquals(QRCodeScannerActivity::class.java.name, scanner.intent.component!!.className)
        // The scanner's answer is delivered as an OK result carrying the text in the QRCode extra.
        shadowOf(tabs).receiveResult(scanner.intent, Activity.RESULT_OK, Intent().putExtra("QRCode", text))
        until { true }
    }

    @Test
    fun aScannedLinkIsAddedAndItsFolderOpened() {
        openSignedIn()
        scan("$BASE/links/5a3f9c0e2b7d4e6f8a1c3b5d7e9f0a2c/")
        until { texts(screen).containsAll(listOf("Sample chair.vgx", "Sample house.vwx")) }
        tabs.onBackPressed()
        until { texts(screen).containsAll(listOf("Sample Files", "Team Project")) }
    }

    @Test
    fun aCodeWithoutALinkOrWithAnUnknownLinkOnlyShowsWhy() {
        openSignedIn()
        scan("a note, not a link")
        // Text that is not a link is rejected at once with a toast, without waiting.
        assertEquals(tabs.getString(R.string.qr_code_not_supported), ShadowToast.getTextOfLatestToast())

        scan("$BASE/links/0000000000000000000000000000dead/")
        // A link the server does not know is only reported by a toast after the server answers.
        until { ShadowToast.getTextOfLatestToast() == tabs.getString(R.string.unshared_link_message) }
        // The filter keeps Team Project and any "Sample" names: exactly one Team Project and no
        // sample rows means nothing was added.
        assertEquals(listOf("Team Project"), texts(screen).filter { it == "Team Project" || it.startsWith("Sample") })
    }
}
