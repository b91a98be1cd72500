package net.bririvex.nomad.filelist

import android.os.Bundle
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import net.bririvex.nomad.R
import net.bririvex.nomad.main.TabsActivity
import net.bririvex.utils.Paths
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.LooperMode
import java.io.File

/**
 * The Files tab of a signed-in user (demo) against the stub server: browse (J6), create a folder (J7)
 * and a revoked storage's local copies (J18).
 */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w360dp-h2000dp")
class FilesTabTest {
    private lateinit var signedIn: SignedIn
    private lateinit var tabs: ActivityController<TabsActivity>

    @Before
    fun openFilesTab() {
        signedIn = SignedIn().start()
        tabs = Robolectric.buildActivity(TabsActivity::class.java).setup()
        waitFor("the home folder") { shown("Projects") != null }
    }

    @After
    fun signOut() {
        signedIn.stop()
    }

    private val fragment get() = tabs.get().supportFragmentManager.fragments.filterIsInstance<FileListFragment>().single()

    /**
     * One run through the tab (the app keeps its file state in singletons, so the steps share one start):
     * browse into a folder, create a folder there, then a revoked Dropbox's local copies are deleted.
     */
    @Test
    fun browsesCreatesAFolderAndForgetsARevokedStorage() {
        // J6: the home storage's folders, then a folder's files
        assertTrue(shown("Measurements") != null)
        shown("Projects")!!.performClick()
        waitFor("the folder's files") { shown("Notes.txt") != null }
        assertTrue(shown("Floor plan.pdf") != null)
        assertTrue(fragment.currentFolder.contains("Projects"))

        // J7: a new folder in the current folder (the create-folder dialog's OK)
        fragment.onPositiveCreateFolderDialogClicked("Site visits", fragment.currentFolder, Bundle())
        waitFor("the new folder listed") { shown("Site visits") != null }
        assertTrue(signedIn.file("demo/s3/Projects/Site visits").isDirectory)

        // J18: the revoked-access dialog's OK deletes that storage's local and offline copies only
        val copy = File(Paths.userFilesDirectory(), "dropbox/Plans/a.pdf").apply { parentFile!!.mkdirs(); writeText("pdf") }
        val offline = File(Paths.internalUserDirectory(), "dropbox/Plans/a.vwg").apply { parentFile!!.mkdirs(); writeText("vwg") }
        fragment.positiveDropboxRevokedButton(null, Bundle())
        assertFalse(copy.exists())
        assertFalse(offline.exists())
    }

    private fun settle() = shadowOf(Looper.getMainLooper()).idle()

    private fun waitFor(what: String, condition: () -> Boolean) {
        val until = System.currentTimeMillis() + 20000
        while (true) {
            settle()
            if (condition()) return
            if (System.currentTimeMillis() > until) throw AssertionError("timed out waiting for $what")
            Thread.sleep(20)
        }
    }

    /** The list row showing [name], or null. */
    private fun shown(name: String): View? {
        val list = tabs.get().findViewById<RecyclerView>(R.id.fileListRecyclerView) ?: return null
        if (list.visibility != View.VISIBLE) return null
        for (i in 0 until list.childCount) {
            val row = list.getChildAt(i)
            if (find(row, name)) return row
        }
        return null
    }

    private fun find(view: View, text: String): Boolean =
        (view is TextView && view.text.toString() == text) ||
            (view is ViewGroup && (0 until view.childCount).any { find(view.getChildAt(it), text) })
}
