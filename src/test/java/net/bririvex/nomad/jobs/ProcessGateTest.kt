/*
 * Checks which dialog the Files screen opens for process-to-PDF and photogrammetry, depending on
 * whether the signed-in user has the paid service. Each test calls open(), which signs in with the
 * wanted flag and launches the tabs. The test then calls the FileListFragment handlers directly
 * with FileInfo models built from the stub server's answers, waits on the main looper until a
 * dialog shows, reads its message and presses one of its buttons. The outcome is checked through
 * the started activity, a toast, or the PDF the job writes into the stub's data folder.
 */
package net.bririvex.nomad.jobs

import android.content.DialogInterface
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.google.gson.Gson
import java.io.File
import net.bririvex.nomad.BaseWebActivity
import net.bririvex.nomad.R
import net.bririvex.nomad.data.FileInfo
import net.bririvex.nomad.data.api.retrofit.APIClient
import net.bririvex.nomad.data.fileinfo.FileInfoFactory
import net.bririvex.nomad.filelist.FileListFragment
import net.bririvex.nomad.jobs.ServerSession.await
import net.bririvex.nomad.jobs.ServerSession.until
import net.bririvex.nomad.main.TabsActivity
import net.bririvex.nomad.session.Session
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/**
 * The paid-service gate on the Files screen: a user without the service gets the
 * service dialog (whose "more info" opens the service page) for process-to-PDF and photogrammetry;
 * a paid user gets the process dialog, and its "yes" submits the job.
 */
@RunWith(RobolectricTestRunner::class)
class ProcessGateTest {

    /**
     * vss = null keeps the rule from signing in, so each test picks the paid flag itself in
     * open(). homeInDropbox moves demo's seed files from s3 to dropbox.
     */
    @get:Rule
    val stub = ServerRule(vss = null, homeInDropbox = true)

    /**
     * This is set only by open(). filesFragment()'s default argument reads it, so every helper
     * below needs open() to have run first.
     */
    private lateinit var controller: ActivityController<TabsActivity>

    @Before
    fun setUp() {
        // The rule's before() has already made stub.data by the time this runs. This path on disk
        // is the one that house() asks the server for.
        File(stub.data, "files/demo/dropbox/Projects/House.vwx").writeText("a house drawing")
    }

    /**
     * This is a depth-first search through the child fragment managers, so a FileListFragment
     * nested at any depth is found. It returns null while none is attached yet.
     */
    private fun filesFragment(manager: FragmentManager = controller.get().supportFragmentManager): FileListFragment? {
        for (f: Fragment in manager.fragments) {
            if (f is FileListFragment) return f
            filesFragment(f.childFragmentManager)?.let { return it }
        }
        return null
    }

    /**
     * The Session fields are set before the activity is created. The fragment may be attached only
     * after queued looper work, which is why the call waits for it before the !! below.
     */
    private fun open(vss: Boolean): FileListFragment {
        ServerSession.signIn(vss)
        controller = stub.launch(TabsActivity::class.java)
        until { filesFragment() != null }
        return filesFragment()!!
    }

    /** The list's model of the drawing, made as the file list makes it from the server's answer. */
    private fun house(): FileInfo = FileInfoFactory.createFileInfoFromServerModel(Gson().fromJson(Gson().toJson(await(APIClient.getInstance()
        .file("/restapi/public/v2/dropbox/file/o:demo/p:Projects/House.vwx/", false, false)).body()), FileInfo::class.java), false)

    /**
     * homeInDropbox moved the seed's Photos/Chair folder under dropbox, so the folder is read from
     * there.
     */
    private fun photos(): FileInfo = FileInfoFactory.createFileInfoFromFolderAsset(await(APIClient.getInstance()
        .folder("/restapi/public/v2/dropbox/folder/o:demo/p:Photos/Chair/")).body()!!)

    /**
     * This throws if the latest dialog is not an AlertDialog.
     */
    private fun dialog(): AlertDialog = ShadowDialog.getLatestDialog() as AlertDialog

    private fun message() = dialog().findViewById<TextView>(android.R.id.message)!!.text.toString()

    @Test
    fun aUserWithoutTheServiceGetsTheServiceDialog() {
        val fragment = open(vss = false)

        fragment.onFileProcessClicked(house())
        until { ShadowDialog.getLatestDialog()?.isShowing == true }
        assertEquals(fragment.getString(R.string.filelist_vss_not_enabled_dialog_message), message())
        // Dismissing the first dialog matters. Otherwise the latest dialog would still be showing,
        // and the wait at the next step would return before the photogrammetry dialog appears.
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()

        fragment.onPhotogrammetryClicked(photos())
        until { ShadowDialog.getLatestDialog()?.isShowing == true }
        assertEquals(fragment.getString(R.string.filelist_vss_not_enabled_dialog_message), message())
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The condition is already true, so this only runs the main looper once. That lets the
        // click's activity start be recorded.
        until { true }
        val started = shadowOf(controller.get()).nextStartedActivity
        assertEquals(BaseWebActivity::class.java.name, started.component!!.className)
        // The started page's address travels in the "url_to_load" extra.
        assertEquals(fragment.getString(R.string.service_select_url), started.getStringExtra("url_to_load"))
    }

    @Test
    fun aPaidUserConfirmsTheProcessDialogAndTheJobIsSubmitted() {
        val fragment = open(vss = true)
        // This checks that signIn(vss = true) put Session in the paid state.
        assertEquals(Session.Type.VSS, Session.type)

        fragment.onFileProcessClicked(house())
        until { ShadowDialog.getLatestDialog()?.isShowing == true }
        assertEquals(fragment.getString(R.string.filelist_process_pdf_message), message())
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()

        // The toast only says the job was accepted. The next wait checks that the server job ran
        // and wrote House.pdf next to the drawing.
        until { ShadowToast.getTextOfLatestToast() == fragment.getString(R.string.filelist_job_submitted_toast) }
        until { File(stub.data, "files/demo/dropbox/Projects/House.pdf").exists() }
    }
}
