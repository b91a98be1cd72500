/*
 * Drives the Measure tab under Robolectric against a stub server. Each test signs in through
 * ServerSession, seeds measurement files into the user's measurement directory and hosts
 * MeasureEntryFragment in a bare AppCompatActivity. It then follows each started intent into the
 * next activity, answering result requests by hand with receiveResult. Helpers read the list by
 * laying out the RecyclerView, open a row's popup through reflection, and drive the folder
 * chooser's view model in place of its activity. Checks land on files on disk, the upload queue in
 * LocalFilesDataSource, toasts, dialogs and the 3D scene's labels.
 */
package net.bririvex.nomad.measure

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.github.clans.fab.FloatingActionButton
import com.github.clans.fab.FloatingActionMenu
import com.google.ar.sceneform.Node
import com.google.ar.sceneform.SceneView
import com.google.ar.sceneform.rendering.ViewRenderable
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.text.PDFTextStripper
import java.io.File
import java.time.Duration
import net.bririvex.folderchooser.Loading
import net.bririvex.folderchooser.SubdirsList
import net.bririvex.folderchooser.bridge.ResourceProvider
import net.bririvex.folderchooser.model.DirectoryData
import net.bririvex.folderchooser.network.FolderChooserActivityNetwork
import net.bririvex.folderchooser.presenter.FolderChooserViewModel
import net.bririvex.measuring.MeasureModeChooserActivity
import net.bririvex.measuring.ViewMeasureActivity
import net.bririvex.measuring.ar.polygons.ui.MeasurePolygonsActivity
import net.bririvex.nomad.R
import net.bririvex.nomad.data.PreferencesConstants
import net.bririvex.nomad.database.LocalFilesDataSource
import net.bririvex.nomad.jobs.ServerRule
import net.bririvex.nomad.jobs.ServerSession
import net.bririvex.nomad.jobs.ServerSession.until
import net.bririvex.nomad.main.NomadNavigationBottomBar
import net.bririvex.nomad.main.TabsActivity
import net.bririvex.nomad.measure.unitsettings.MeasureSettingsActivity
import net.bririvex.nomad.session.Session
import net.bririvex.nomad.upload.UploadService
import net.bririvex.utils.Paths
import net.bririvex.utils.TrampolineSchedulers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/**
 * The Measure tab of a signed-in user: it lists the measurement projects and measurements, its
 * floating button leads to the measuring modes, its settings button to the unit settings, and a
 * measurement opens in the 3D view, whose JPG export goes into a server folder and is queued for
 * upload; from a measurement's context menu, the folder chooser walks the server's folders and returns
 * the chosen one, where the PDF export is drawn and queued for upload; the VWX export (a server job) is
 * posted for a paid user and refused with the service dialog for an unpaid one. A polygon measured on the AR
 * screen, the phone turned between taps, is saved, and its PDF export from the 3D view reaches the server.
 */
@RunWith(RobolectricTestRunner::class)
class MeasureEntryFragmentTest {

    /** The server (and the app's connectivity watch) starts before the schedulers run in place. */
    @get:Rule(order = 0)
    val stub = ServerRule(vss = null)

    /**
     * Order 1 makes this rule inner to the server rule, so it is set up after the server and torn
     * down before it.
     */
    @get:Rule(order = 1)
    val schedulers = TrampolineSchedulers()

    private val context: Context by lazy { RuntimeEnvironment.getApplication() }

    /**
     * Advances the paused main looper's clock by 300 ms, running every task posted or delayed
     * within that window; it is called after each tap that posts work.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))

    /** A project "Kitchen" holding the sample room measurement, and a measurement beside it. */
    private fun measurements(): File {
        // requireUser needs a signed-in user, so this must run after ServerSession.signIn, as
        // openMeasureTab does.
        val root = File(Session.requireUser().userMeasurementsDirectory)
        val sample = File("stubs/server/seed/files/samples/s3/Sample Files/Room measurement.json")
        // copyTo creates the missing Kitchen directory, and overwrite = true keeps a repeated copy
        // from throwing FileAlreadyExistsException.
        sample.copyTo(File(root, "Kitchen/Room.json"), overwrite = true)
        sample.copyTo(File(root, "Hall.json"), overwrite = true)
        return root
    }

    /**
     * Signs in on the stub server and shows the Measure tab's fragment, as the tab shell's
     * fragment factory makes it for Tab.Measure (the shell itself starts on the Files tab, not joined here).
     */
    private fun openMeasureTab(vss: Boolean = false): Pair<AppCompatActivity, MeasureEntryFragment> {
        ServerSession.signIn(vss = vss)
        measurements()
        // setup() brings the host activity to resumed, so the fragment added next is started at
        // once.
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val fragment = MeasureEntryFragment()
        // commitNow runs the transaction synchronously, so requireView works straight after it;
        // idle() then lets the list load.
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        idle()
        return activity to fragment
    }

    private fun rows(fragment: MeasureEntryFragment): List<String> {
        val list = fragment.requireView().findViewById<RecyclerView>(R.id.recyclerView)
        // Measuring and laying out by hand makes the RecyclerView create and bind its rows; only
        // rows that fit in the 2000-pixel height become children, so the result holds the visible
        // rows only.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1000, 2000)
        // Children are read in layout order, which is the order the list shows them in.
        return (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.textViewFileName).text.toString() }
    }

    private fun row(fragment: MeasureEntryFragment, name: String): View {
        val list = fragment.requireView().findViewById<RecyclerView>(R.id.recyclerView)
        // Called only to lay the list out, so its children exist before they are searched.
        rows(fragment)
        // single() fails both when no row and when two rows carry the name.
        return (0 until list.childCount).map { list.getChildAt(it) }
            .single { it.findViewById<TextView>(R.id.textViewFileName).text.toString() == name }
    }

    /** Opens a row's context menu and taps one of its items. */
    private fun contextMenu(fragment: MeasureEntryFragment, name: String, item: Int) {
        val button = row(fragment, name).findViewById<MeasureContextMenuButton>(R.id.file_options_button)
        button.performClick()
        idle()
        // The popup is held in a field rather than in the view tree, so the button's class and its
        // superclasses are searched for a declared field named popupWindow. first() throws if none
        // declares it, and isAccessible lifts the private access check.
        val field = generateSequence<Class<*>>(button.javaClass) { it.superclass }.mapNotNull {
            it.declaredFields.firstOrNull { f -> f.name == "popupWindow" } }.first().apply { isAccessible = true }
        val popup = field.get(button) as android.widget.PopupWindow
        assertTrue(popup.isShowing)
        // The item id is looked up in the popup's own content view, not in the fragment's view.
        popup.contentView.findViewById<View>(item).performClick()
        idle()
    }

    @Test
    fun theMeasureTabListsProjectsFirstAndOpensAProject() {
        val (_, fragment) = openMeasureTab()
        // Folders come before single measurements: the project Kitchen precedes Hall, and both are
        // shown without the .json extension.
        assertEquals(listOf("Kitchen", "Hall"), rows(fragment))
        val view = fragment.requireView()
        // At the measurements root the back button is hidden; after entering a project it shows,
        // and the title becomes the project's name.
        assertEquals(View.GONE, view.findViewById<ImageView>(R.id.backButton).visibility)

        row(fragment, "Kitchen").performClick()
        idle()
        assertEquals(listOf("Room"), rows(fragment))
        assertEquals("Kitchen", view.findViewById<TextView>(R.id.currentTabTitle).text.toString())
        assertEquals(View.VISIBLE, view.findViewById<ImageView>(R.id.backButton).visibility)
    }

    @Test
    fun theFloatingButtonOpensTheModeChooserThenPolygonMeasuringInTheCurrentFolder() {
        val (activity, fragment) = openMeasureTab()
        openMenuAction(fragment.requireView().findViewById(R.id.fab_menu))

        val chooserIntent = shadowOf(activity).nextStartedActivity
        assertEquals(MeasureModeChooserActivity::class.java.name, chooserIntent.component!!.className)
        // The path is the folder the tab shows, here the measurements root because no project was
        // entered.
        assertEquals(Session.requireUser().userMeasurementsDirectory, chooserIntent.getStringExtra("measurementPath"))
        // The default passed is true, so a missing extra fails the check instead of passing on a
        // default of false.
        assertEquals(false, chooserIntent.getBooleanExtra("isUserVss", true))

        // The chooser is built from the very intent the fragment started, so it sees the same
        // extras.
        val chooser = Robolectric.buildActivity(MeasureModeChooserActivity::class.java, chooserIntent).setup().get()
        chooser.findViewById<View>(net.bririvex.measuring.R.id.polygonLayout).performClick()
        val measuring = shadowOf(chooser).nextStartedActivity
        assertEquals(MeasurePolygonsActivity::class.java.name, measuring.component!!.className)
        assertEquals(chooserIntent.getStringExtra("measurementPath"), measuring.getStringExtra("measurementPath"))
    }

    @Test
    fun theSettingsButtonOpensTheUnitSettingsWhoseChoiceTheNextMeasurementGets() {
        val (activity, fragment) = openMeasureTab()
        fragment.requireView().findViewById<View>(R.id.unitSettingsButton).performClick()
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(MeasureSettingsActivity::class.java.name, started.component!!.className)

        val settings = Robolectric.buildActivity(MeasureSettingsActivity::class.java, started).setup().get()
        settings.findViewById<RadioButton>(R.id.unit_centimeters).performClick()
        // Tapping the radio button writes the unit preference at once, so it can be read back
        // through PreferencesConstants without leaving the screen.
        assertEquals("CENTIMETERS", PreferencesConstants.getMeasurementUnit().toString())
        // The 3D view's labels show the 4 m by 5 m floor in centimetres.
        row(fragment, "Hall").performClick()
        // The intent started by the row tap is the one the viewer is launched with.
        val viewer = stub.launch(ViewMeasureActivity::class.java, shadowOf(activity).nextStartedActivity).get()
        idle()
        val labels = labels(viewer.findViewById<SceneView>(net.bririvex.measuring.R.id.sceneView).scene.children)
        // Passing labels.toString() as the message shows every label found when the check fails.
        assertTrue(labels.toString(), labels.containsAll(listOf("400 cm", "500 cm")))
        // Ends with the unit set to feet and inches, the unit the PDF export test's expected
        // labels use.
        PreferencesConstants.setMeasurementUnit(net.bririvex.measuring.unitsettings.Unit.FEET_AND_INCHES)
    }

    /**
     * Walks the scene tree depth first: a node adds its text when its renderable is a
     * ViewRenderable whose view is a TextView, then adds its children's labels; any other node
     * adds only its children's.
     */
    private fun labels(nodes: List<Node>): List<String> = nodes.flatMap { node ->
        listOfNotNull(((node.renderable as? ViewRenderable)?.view as? TextView)?.text?.toString()) + labels(node.children)
    }

    private fun openMenuAction(menu: FloatingActionMenu) {
        // The menu's own toggle is the only FloatingActionButton child without an id, which
        // single() enforces. It is clicked twice with idle() after each, and the callers then
        // expect the action's activity to have started.
        val plus = (0 until menu.childCount).map { menu.getChildAt(it) }.filterIsInstance<FloatingActionButton>().single { it.id == View.NO_ID }
        plus.performClick()
        idle()
        plus.performClick()
        idle()
    }

    @Test
    fun aMeasurementOpensInThe3dViewWhoseJpgExportGoesIntoTheChosenServerFolderAndIsQueuedForUpload() {
        val (activity, fragment) = openMeasureTab()
        row(fragment, "Hall").performClick()
        val viewIntent = shadowOf(activity).nextStartedActivity
        assertEquals(ViewMeasureActivity::class.java.name, viewIntent.component!!.className)
        val viewer = Robolectric.buildActivity(ViewMeasureActivity::class.java, viewIntent).setup().get()
        idle()

        openMenuAction(viewer.findViewById(net.bririvex.measuring.R.id.fab_menu))
        // The viewer asks for a folder with startActivityForResult, and the request is answered
        // with a resource URI in the selectedDir extra.
        val request = shadowOf(viewer).nextStartedActivityForResult
        assertEquals(FolderChooserActivityNetwork::class.java.name, request.intent.component!!.className)
        shadowOf(viewer).receiveResult(request.intent, android.app.Activity.RESULT_OK,
            Intent().putExtra("selectedDir", "/restapi/public/v2/s3/folder/o:demo/p:Projects/"))
        idle()

        // The URI's p:Projects part is expected to map to Projects under the user's S3 directory;
        // the export's name begins with the measurement's name and an underscore, and single()
        // allows exactly one such JPG.
        val image = File(Paths.userS3Directory(), "Projects").listFiles()!!.single { it.name.startsWith("Hall_") && it.name.endsWith(".jpg") }
        assertTrue(image.length() > 0)
        // A file that LocalFilesDataSource holds as unuploaded counts as queued for upload.
        assertTrue(LocalFilesDataSource(context).isFileUnuploaded(image.path, image.name))
    }

    /**
     * Answers the fragment's folder chooser request with the chooser's model on what the fragment put
     * in the chooser's bridge (the stub server's storages and folders): it opens the default root,
     * [walk]s, enters the folders named and gives back the current folder as the select button does.
     */
    private fun choose(activity: AppCompatActivity, vararg path: String, walk: (FolderChooserViewModel) -> Unit = {}) {
        // The chooser activity is never launched; its view model is driven directly, and its
        // answer goes back to this request.
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(FolderChooserActivityNetwork::class.java.name, request.intent.component!!.className)
        val chooser = FolderChooserViewModel()
        // The roots come from what the fragment put in the chooser's bridge, awaited on the stub
        // server.
        chooser.init(ServerSession.awaitSingle(ResourceProvider.rootsProvider()))
        walk(chooser)
        // Each name must match exactly one subfolder of the current folder, or single() throws.
        for (name in path) chooser.changeDirectory(subdirs(chooser).single { it.directoryName == name })
        // Waits for the last directory change to finish loading before its current directory is
        // read.
        until { chooser.viewState.value!!.listState != Loading }
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().putExtra("selectedDir", chooser.getCurrentDirectory().uri))
        idle()
    }

    private fun subdirs(chooser: FolderChooserViewModel): List<DirectoryData> {
        // listState is Loading while a listing is fetched; once it changes, the cast to
        // SubdirsList throws ClassCastException if the listing ended in any other state.
        until { chooser.viewState.value!!.listState != Loading }
        return (chooser.viewState.value!!.listState as SubdirsList).subdirs
    }

    @Test
    fun pdfExportGoesIntoTheFolderChosenOnTheServerAndIsQueuedForUpload() {
        val (activity, fragment) = openMeasureTab()
        contextMenu(fragment, "Hall", R.id.generate_pdf_layout)
        // The walk runs before the path is entered, so it must end back at the root, where
        // Projects is looked up.
        choose(activity, "Projects") { chooser ->
            assertEquals(listOf("Measurements", "Photos", "Projects"), subdirs(chooser).map { it.directoryName })
            chooser.changeDirectory(subdirs(chooser).single { it.directoryName == "Photos" })
            assertEquals(listOf("Chair", "Lamp"), subdirs(chooser).map { it.directoryName })
            // goToPreviousDir returns from Photos to the root listing.
            chooser.goToPreviousDir()
        }

        val pdf = File(Paths.userS3Directory(), "Projects").listFiles()!!.single { it.name.startsWith("Hall_") && it.name.endsWith(".pdf") }
        // The 4 m by 5 m floor, labelled in the unit setting (feet and inches).
        val text = PDDocument.load(pdf).use { PDFTextStripper().getText(it) }
        // 4 m is 157.48 in, that is 13 ft 1.48 in, shown as 13' 1 1/2"; 5 m is 196.85 in, that is
        // 16 ft 4.85 in, shown as 16' 4 3/4".
        assertTrue(text, text.contains("13' 1 1/2\"") && text.contains("16' 4 3/4\""))
        assertTrue(LocalFilesDataSource(context).isFileUnuploaded(pdf.path, pdf.name))
    }

    @Test
    fun vwxExportOfAPaidUserPostsTheMeasureJob() {
        // vss = true signs in the paid user, whose VWX export is allowed.
        val (activity, fragment) = openMeasureTab(vss = true)
        contextMenu(fragment, "Hall", R.id.generate_vwx_file_layout)
        choose(activity, "Projects")

        // The toast confirms that the job was submitted; the checks below then look for the job's
        // files on the server.
        until { ShadowToast.getTextOfLatestToast() == fragment.getString(R.string.filelist_job_submitted_toast) }
        // The measurement went up to the user's internal storage, and the job's output comes into Projects.
        assertTrue(File(stub.data, "files/demo/internal/measurements/Hall/Hall.json").exists())
        // The longer limit passed to until gives the server job time to write its output.
        until(20000) { File(stub.data, "files/demo/s3/Projects/Hall.vwx").exists() }
    }

    @Test
    fun vwxExportIsRefusedWithTheServiceDialogForAnUnpaidUser() {
        val (activity, fragment) = openMeasureTab(vss = false)
        contextMenu(fragment, "Hall", R.id.generate_vwx_file_layout)
        // No activity was started, so the folder chooser never opened; the service dialog is shown
        // instead.
        assertEquals(null, shadowOf(activity).nextStartedActivity)
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
    }

    @Test
    fun aPolygonMeasuredByTurningThePhoneBetweenTapsIsSavedAndThe3dViewsPdfExportReachesTheServer() {
        val app = RuntimeEnvironment.getApplication()
        // The upload service is created by hand and registered for bindService, so the app's
        // binding reaches this instance, whose isStoppedBySelf is checked at the end.
        val upload = Robolectric.buildService(UploadService::class.java).create()
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, UploadService::class.java), upload.get().onBind(Intent()))
        val (activity, fragment) = openMeasureTab()
        openMenuAction(fragment.requireView().findViewById(R.id.fab_menu))
        val chooserIntent = shadowOf(activity).nextStartedActivity
        val chooser = stub.launch(MeasureModeChooserActivity::class.java, chooserIntent).get()
        chooser.findViewById<View>(net.bririvex.measuring.R.id.polygonLayout).performClick()
        val measuring = stub.launch(MeasurePolygonsActivity::class.java, shadowOf(chooser).nextStartedActivity).get()
        // The phone looks down (the floor is 1.4 m below it) at a trapezoid's corners and back to the first one.
        try {
            // Five taps, the last on the first corner again to close the polygon. With the floor
            // 1.4 m below, pitch -35° looks about 1.4 / tan 35° ≈ 2.0 m ahead and pitch -25° about
            // 1.4 / tan 25° ≈ 3.0 m ahead.
            for ((yaw, pitch) in listOf(-15f to -35f, 15f to -35f, 15f to -25f, -15f to -25f, -15f to -35f)) {
                com.google.ar.core.Session.setOrientation(yaw, pitch)
                // idle() lets the new orientation reach the measuring screen before the tap.
                idle()
                measuring.findViewById<View>(net.bririvex.measuring.R.id.measureButton).performClick()
            }
        } finally {
            // Levels the orientation again even when a tap throws, so the tilt does not outlast
            // the loop.
            com.google.ar.core.Session.setOrientation(0f, 0f)
        }
        measuring.findViewById<View>(net.bririvex.measuring.R.id.saveButton).performClick()
        idle()
        // The name dialog is found by its tag; saving it with the offered name gives the row named
        // Measurement 1 below.
        measuring.supportFragmentManager.findFragmentByTag("nameChoosingDialog")!!.requireView()
            .findViewById<View>(net.bririvex.measuring.R.id.dialogSaveButton).performClick()
        idle()
        assertTrue(measuring.isFinishing)
        // The mode chooser's request is answered as cancelled, returning control to the tab, which
        // then lists the new measurement.
        shadowOf(activity).receiveResult(chooserIntent, Activity.RESULT_CANCELED, null)

        row(fragment, "Measurement 1").performClick()
        val viewer = stub.launch(ViewMeasureActivity::class.java, shadowOf(activity).nextStartedActivity).get()
        viewer.findViewById<View>(net.bririvex.measuring.R.id.fab_export_as_pdf).performClick()
        shadowOf(viewer).receiveResult(shadowOf(viewer).nextStartedActivityForResult.intent, Activity.RESULT_OK,
            Intent().putExtra("selectedDir", "/restapi/public/v2/s3/folder/o:demo/p:Projects/"))
        idle()
        // The Files tab's refresh uploads it.
        stub.launch(TabsActivity::class.java)
        val projects = File(stub.data, "files/demo/s3/Projects")
        // Done only once the PDF is on the server and the upload service has stopped itself.
        until(20000) { projects.list()!!.any { it.startsWith("Measurement 1_") && it.endsWith(".pdf") } && shadowOf(upload.get()).isStoppedBySelf }
        val pdf = projects.listFiles()!!.single { it.name.startsWith("Measurement 1_") }
        // 1.04 m wide at 2 m, 1.55 m at 3 m, 1 m deep
        val text = PDDocument.load(pdf).use { PDFTextStripper().getText(it) }
        assertTrue(text, text.contains("3' 4 3/4\"") && text.contains("5' 1 1/4\"") && text.contains("3' 3 1/2\""))
        // Destroys the service created by hand at the start.
        upload.destroy()
    }

    @Test
    fun guestsHaveNoMeasureTab() {
        ServerSession.guest()
        val activity = stub.launch(TabsActivity::class.java).get()
        // An index of -1 means the bottom bar has no Measure tab for a guest.
        assertEquals(-1, activity.findViewById<NomadNavigationBottomBar>(R.id.bottom_navigation).measureTabIndex)
    }
}
