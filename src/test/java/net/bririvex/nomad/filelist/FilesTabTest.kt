/*
 * Drives the Files tab of TabsActivity as the signed-in demo user against the stub server, mostly
 * through clicks on the rendered list. Server-side content is changed by writing under the rule's
 * data directory (files/demo/<storage>/...), and local copies live under Paths' user directories.
 * Each test waits for the view state it expects. until and waitFor run the main looper between
 * checks, so asynchronous loads, downloads and server events get to land. The row helpers find
 * rows by their exact text among the rows laid out on the list, which is why the screen is
 * configured very tall.
 */
package net.bririvex.nomad.filelist

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import device.DeviceDownloadService
import device.Internet
import java.io.File
import java.time.Duration
import net.bririvex.genericutils.connectivity.NetworkState
import net.bririvex.nomad.R
import net.bririvex.nomad.data.api.retrofit.APIClient
import net.bririvex.nomad.jobs.ServerRule
import net.bririvex.nomad.jobs.ServerSession
import net.bririvex.nomad.jobs.ServerSession.until
import net.bririvex.nomad.main.TabsActivity
import net.bririvex.utils.Paths
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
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
 * The Files tab of a signed-in user (demo) against the stub server: browse a folder, create a
 * folder, tap a file to download and open it and find it offline, delete, a
 * file another device saves into the open folder and a revoked storage's local copies.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h2000dp")
class FilesTabTest {

    @get:Rule
    val rule = ServerRule()

    /**
     * The stub server's storage root. Files created here appear in the server's listings.
     */
    private val data get() = rule.data
    private lateinit var tabs: ActivityController<TabsActivity>
    /**
     * single() fails if the tab shows no FileListFragment or more than one.
     */
    private val fragment get() = tabs.get().supportFragmentManager.fragments.filterIsInstance<FileListFragment>().single()

    @Before
    fun openFilesTab() {
        // The test starts once the root listing has shown its "Projects" row.
        tabs = rule.launch(TabsActivity::class.java)
        until { shown("Projects") != null }
    }

    @Test
    fun listsAFolderFoldersFirstByNameAndFiltersBySearch() {
        assertEquals(listOf("Measurements", "Photos", "Projects"), names())
        // Written on the server before the folder is opened, so its first listing includes them.
        File(data, "files/demo/s3/Projects/Drafts").mkdir()
        File(data, "files/demo/s3/Projects/apple notes.txt").writeText("apples")

        waitFor { shown("Projects") }.performClick()
        until { shown("Notes.txt") != null }
        assertEquals("demo/s3/Projects", fragment.currentFolder.trimEnd('/'))
        // Folders come first, then files by name ignoring case. Compared case-sensitively, "Floor
        // plan.pdf" would sort before "apple notes.txt", since 'F' comes before 'a'.
        assertEquals(listOf("Drafts", "apple notes.txt", "Floor plan.pdf", "Notes.txt"), names())

        // the toolbar's search filters the list by name, ignoring case
        fragment.adapter.filter.filter("NOTES")
        until { names() == listOf("apple notes.txt", "Notes.txt") }
    }

    @Test
    fun eachRowOfAFolderWithMoreFoldersThanFilesHasItsOwnStableId() {
        listOf("Archive", "Drafts", "Old").forEach { File(data, "files/demo/s3/Projects/$it").mkdir() }
        waitFor { shown("Projects") }.performClick()
        until { shown("Notes.txt") != null }
        val list = fragment.requireView().findViewById<RecyclerView>(R.id.fileListRecyclerView)
        // With three folders and two files, the laid-out rows' item ids must all differ.
        val ids = (0 until list.childCount).map { list.getChildItemId(list.getChildAt(it)) }
        assertEquals(ids.distinct(), ids)
    }

    @Test
    fun createsAFolderButNotOneWithAnEmptyName() {
        fragment.showCreateFolderDialog()
        val dialog = waitFor { ShadowDialog.getLatestDialog() as AlertDialog? }
        val ok = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
        val input = dialog.findViewById<EditText>(R.id.input)!!
        // OK stays disabled while the name is empty, both at first and after the text is cleared
        // again.
        assertFalse(ok.isEnabled)
        input.setText("Site visits")
        assertTrue(ok.isEnabled)
        input.setText("")
        assertFalse(ok.isEnabled)

        input.setText("Site visits")
        ok.performClick()
        until { shown("Site visits") != null }
        // The folder is made on the server at the storage root, the folder the list was showing.
        assertTrue(File(data, "files/demo/s3/Site visits").isDirectory)
    }

    @Test
    fun aTappedFileIsDownloadedOpenedAndFoundOffline() {
        waitFor { shown("Projects") }.performClick()
        until { shown("Notes.txt") != null }

        waitFor { shown("Notes.txt") }.performClick()
        val downloads = tabs.get().getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        val opened = waitFor {
            // Runs the pending DownloadManager downloads on each poll, until opening the file
            // starts an activity.
            DeviceDownloadService.runAll(downloads)
            shadowOf(tabs.get()).nextStartedActivity
        }
        // a text file opens in another app, through the file provider
        assertEquals(Intent.ACTION_CHOOSER, opened.action)
        val view = opened.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("content://net.bririvex.nomad.fileprovider/files/demo/s3/Projects/Notes.txt", view.data.toString())
        val local = File(Paths.userFilesDirectory(), "s3/Projects/Notes.txt")
        // The local copy holds the server's content.
        assertEquals(File(data, "files/demo/s3/Projects/Notes.txt").readText(), local.readText())

        // offline (the phone's connectivity check gets no answer) the folder lists what the phone
        // keeps, and the downloaded file opens from there
        Internet.install(1)
        // The app must see itself offline before the list is checked. Then only the downloaded
        // file remains.
        until { !NetworkState.isOnline() }
        until { names() == listOf("Notes.txt") }
        waitFor { shown("Notes.txt") }.performClick()
        // Offline, the tap opens the same content URI as before.
        assertEquals(view.data, waitFor { shadowOf(tabs.get()).nextStartedActivity }.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.data)
    }

    /** Projects/Notes.txt's delete question: the row's ⋮ button and its popup's Delete, as a finger does. */
    private fun askToDeleteNotes(): AlertDialog {
        waitFor { shown("Projects") }.performClick()
        waitFor { shown("Notes.txt") }.findViewById<View>(R.id.file_options_button).performClick()
        // Clicks the row labelled "Delete" in the popup the options button opened.
        ServerSession.click(shadowOf(tabs.get().application).latestPopupWindow.contentView, "Delete")
        return waitFor { ShadowDialog.getLatestDialog() as AlertDialog? }
    }

    @Test
    fun deletesAFile() {
        val dialog = askToDeleteNotes()
        assertTrue(has(dialog.window!!.decorView, "Do you want to delete the selected items?"))
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Waits until Floor plan.pdf is still listed and Notes.txt is not, so a list that has not
        // loaded does not pass.
        until { shown("Floor plan.pdf") != null && shown("Notes.txt") == null }
        assertFalse(File(data, "files/demo/s3/Projects/Notes.txt").exists())
    }

    @Test
    fun aDeleteThatCannotReachTheServerIsNotReportedAsDone() {
        val dialog = askToDeleteNotes()
        // The server stops after the question is shown but before it is confirmed.
        rule.server.stop()
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        val end = System.currentTimeMillis() + 3000
        // Keeps the main looper running for three seconds so any toast has time to appear.
        until { System.currentTimeMillis() > end }
        assertFalse(ShadowToast.showedToast(tabs.get().getString(R.string.filelist_delete_toast)))
    }

    @Test
    fun aDrawingSavedElsewhereAppearsInTheOpenFolder() {
        waitFor { shown("Projects") }.performClick()
        until { shown("Notes.txt") != null }

        // another device saves Elevation.vwx into Projects; the server's create event tells the list
        val drawing = File.createTempFile("drawing", ".vwx").apply { writeText("an elevation drawing") }
        // The upload goes through the API as another device would. Only the server's event can add
        // the row to the open list.
        ServerSession.await(APIClient.getInstance().upload(drawing.length(), "s3", drawing.path, "Projects/Elevation.vwx", "demo"))
        until { shown("Elevation.vwx") != null }
    }

    @Test
    fun aRevokedDropboxLosesItsLocalCopiesOnly() {
        val copy = File(Paths.userFilesDirectory(), "dropbox/Plans/a.pdf").apply { parentFile!!.mkdirs(); writeText("pdf") }
        val offline = File(Paths.internalUserDirectory(), "dropbox/Plans/a.vwg").apply { parentFile!!.mkdirs(); writeText("vwg") }
        val home = File(Paths.userFilesDirectory(), "s3/Plans/a.pdf").apply { parentFile!!.mkdirs(); writeText("pdf") }

        // the revoked-access dialog's OK
        fragment.positiveDropboxRevokedButton(null, Bundle())
        assertFalse(copy.exists())
        assertFalse(offline.exists())
        assertTrue(home.exists())
    }

    @Test
    fun aStorageChosenInTheTitlesDropdownClosesItAndShowsItsList() {
        File(data, "files/demo/dropbox/Plans").mkdirs()
        val screen = tabs.get().findViewById<View>(R.id.toolbar).parent as ViewGroup
        // The dropdown is the one ListView among the toolbar's siblings.
        val dropdown = (0 until screen.childCount).map { screen.getChildAt(it) }.filterIsInstance<ListView>().single()

        // tap the title "Home ▾", then the dropdown's Dropbox row, as a finger does
        screen.findViewById<View>(R.id.navigationView).performClick()
        // The dropdown's rows are laid out only after the title tap, so the Dropbox row is waited
        // for.
        val row = waitFor { (0 until dropdown.childCount).map { dropdown.getChildAt(it) }.firstOrNull { has(it, "Dropbox") } }
        val position = dropdown.getPositionForView(row)
        dropdown.performItemClick(row, position, dropdown.adapter.getItemId(position))
        until { shown("Plans") != null }
        // Advances the main looper by one second so delayed work runs before the visibility
        // checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertFalse(dropdown.isShown)
        assertFalse(screen.findViewById<View>(R.id.toolbar_overlay).isShown)
    }

    /**
     * The adapter's displayed items, which reflect the current search filter.
     */
    private fun names() = fragment.adapter.filesDisplayed.map { it.name }

    /** The list row showing [name], or null. */
    private fun shown(name: String): View? {
        // Null until the list exists. The list's own visibility is checked next, so rows of a
        // hidden list are not matched.
        val list = tabs.get().findViewById<RecyclerView>(R.id.fileListRecyclerView) ?: return null
        if (!list.isShown) return null
        // Only laid-out children are searched, so a row scrolled off-screen counts as not shown.
        return (0 until list.childCount).map { list.getChildAt(it) }.firstOrNull { has(it, name) }
    }

    /**
     * Depth-first search for a TextView whose whole text equals text. A partial match does not
     * count.
     */
    private fun has(view: View, text: String): Boolean =
        (view is TextView && view.text.toString() == text) ||
            (view is ViewGroup && (0 until view.childCount).any { has(view.getChildAt(it), text) })

    /** Runs the main looper until [value] gives something. */
    private fun <T> waitFor(value: () -> T?): T {
        // result keeps the last non-null value the condition saw, so the caller gets the view that
        // ended the wait.
        var result: T? = null
        ServerSession.until { result = value(); result != null }
        return result!!
    }
}
