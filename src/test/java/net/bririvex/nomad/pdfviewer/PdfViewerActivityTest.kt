/*
 * Opens PdfViewerActivity the way the file list does, by having FileActionIntentComposer turn a
 * FileInfo into an intent, after a fresh two-page A4 PDF is written into the signed-in user's Home
 * storage. Each test signs in before and signs out after. Because the page renderer draws on its
 * own thread, settle alternates looper time with short real sleeps until a condition holds.
 * Gestures are built from synthetic MotionEvents sent to the DrawingRenderer. Results are read
 * from the renderer's page data, button states, toasts, the path operators PDFBox parses out of
 * the saved file, and the upload queue.
 */
package net.bririvex.nomad.pdfviewer

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader
import com.tom_roush.pdfbox.contentstream.operator.Operator
import com.tom_roush.pdfbox.pdfparser.PDFStreamParser
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.PDPage
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import net.bririvex.nomad.AnnotationEditActivity
import net.bririvex.nomad.R
import net.bririvex.nomad.data.FileInfo
import net.bririvex.nomad.data.annotation.LineAnnotation
import net.bririvex.nomad.data.annotation.TextAnnotation
import net.bririvex.nomad.data.annotation.TwoEditPointsAnnotation
import net.bririvex.nomad.database.LocalFilesDataSource
import net.bririvex.nomad.filelist.FileActionIntentComposer
import net.bririvex.nomad.jobs.ServerSession
import net.bririvex.nomad.session.Session
import net.bririvex.nomad.view.DrawingRenderer
import net.bririvex.utils.FileUtils
import net.bririvex.utils.Paths
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/**
 * The PDF viewer as the file list opens it: a downloaded PDF shows its pages, markups drawn on a
 * page are saved into the file (or a copy under a new name) and the saved file is queued for
 * upload, and a text markup is written in the annotation editor.
 */
@RunWith(RobolectricTestRunner::class)
class PdfViewerActivityTest {

    private val context: Context by lazy { RuntimeEnvironment.getApplication() }

    @Before
    fun setUp() = ServerSession.signIn(ServerSession.user())

    @After
    fun tearDown() = ServerSession.signOut()

    /** A two-page A4 PDF in the signed-in user's Home storage, as a download leaves it. */
    private fun downloadedPdf(): File {
        // PDFBox on Android needs its resources loaded before a document is created.
        PDFBoxResourceLoader.init(context)
        val file = File(Paths.userS3Directory(), "Projects/plan.pdf")
        file.parentFile!!.mkdirs()
        PDDocument().use { doc ->
            doc.addPage(PDPage(PDRectangle.A4))
            doc.addPage(PDPage(PDRectangle.A4))
            // use closes the document after it is saved, even if saving throws.
            doc.save(file)
        }
        return file
    }

    /**
     * Fills in the fields the composer reads: the names, the local path, and the flags saying the
     * file exists and its name is valid.
     */
    private fun fileInfo(file: File) = FileInfo().apply {
        name = file.name
        shortName = Paths.getShortNameFromFileName(file.name)
        localFilePath = file.path
        exists = true
        setIsNameValid(true)
    }

    /** Opens the file the way the file list does: the composer picks the viewer. */
    private fun open(file: File): PdfViewerActivity {
        val intentData = FileActionIntentComposer.composeIntentDataForFileInfo(fileInfo(file), file.path)
        // blockingGet waits for the composer's Single to give the intent.
        return open(FileActionIntentComposer.getIntentForData(intentData, context).blockingGet())
    }

    internal fun open(intent: Intent): PdfViewerActivity {
        val activity = Robolectric.buildActivity(PdfViewerActivity::class.java, intent).setup().get()
        // The viewer has opened the file once the first page is drawn and the pages panel lists its pages.
        settle { renderer(activity).currentPage?.pageData != null && (activity.findViewById<PdfViewerPanel>(R.id.pdf_pages_panel).adapter?.itemCount ?: 0) > 0 }
        return activity
    }

    private fun renderer(activity: Activity) = activity.findViewById<DrawingRenderer>(R.id.pdf_drawing_view)

    /** Lets the page renderer's thread and the main looper run until the condition holds. */
    internal fun settle(condition: () -> Boolean) {
        // At most 300 rounds of 50 ms of looper time and 20 ms of real sleep, which is 15 s of
        // looper time and about 6 s of real sleep, before the AssertionError.
        for (i in 0 until 300) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            if (condition()) return
            // Real sleep gives the renderer's thread time to run, which advancing the looper's
            // clock does not.
            Thread.sleep(20)
        }
        throw AssertionError("the viewer did not settle")
    }

    internal fun click(activity: Activity, id: Int) {
        activity.findViewById<View>(id).performClick()
        // idle() runs the tasks due now without advancing the clock.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** A one-finger drag across the page, from and to fractions of the view's size, in 40 moves as a finger's come. */
    private fun drag(view: View, x1: Float, y1: Float, x2: Float, y2: Float) {
        // All events share the down time t: move i comes at t + 10·i ms, and the up at t + 410, 10
        // ms after the fortieth move.
        val t = SystemClock.uptimeMillis()
        val w = view.width
        val h = view.height
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x1 * w, y1 * h, 0))
        for (i in 1..40) {
            // Move i lies i/40 of the way along; for example, move 20 of a drag from 0.3 to 0.6
            // lands at 0.45 of the width.
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10L * i, MotionEvent.ACTION_MOVE, (x1 + (x2 - x1) * i / 40) * w, (y1 + (y2 - y1) * i / 40) * h, 0))
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 410, MotionEvent.ACTION_UP, x2 * w, y2 * h, 0))
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The path-building operators (m, l, c) on the first page of a saved file. */
    private fun pathOperators(file: File): List<String> = PDDocument.load(file).use { doc ->
        PDFStreamParser(doc.getPage(0)).apply { parse() }.tokens.filterIsInstance<Operator>().map { it.name }.filter { it in setOf("m", "l", "c") }
    }

    /** Queued as the file list starts uploads: the user has files to upload and this file is among those handed to the upload service. */
    private fun isQueuedForUpload(file: File): Boolean {
        val source = LocalFilesDataSource(context)
        // Both must hold: the user has at least one unuploaded file, and this file is in the list
        // FileUtils gives for the upload service.
        return source.getAllUnuploadedFilesForUser(Session.requireUser().login).isNotEmpty() && file in FileUtils.getAllUnuploadedFiles(source)
    }

    internal fun drawLineAndRectangle(activity: PdfViewerActivity) {
        click(activity, R.id.mode_annotate)
        click(activity, R.id.menu_line)
        // The line runs from (0.3, 0.3) to (0.6, 0.4) of the view, and the rectangle spans from
        // (0.3, 0.5) to (0.6, 0.7).
        drag(renderer(activity), 0.3f, 0.3f, 0.6f, 0.4f)
        click(activity, R.id.menu_rect)
        drag(renderer(activity), 0.3f, 0.5f, 0.6f, 0.7f)
    }

    @Test
    fun aPdfOpenedFromTheFileListShowsItsTwoPages() {
        val activity = open(downloadedPdf())

        val renderer = renderer(activity)
        assertEquals(2, renderer.drawingDocument.pagesCount)
        assertEquals(0, renderer.activePage)
        val panel = activity.findViewById<PdfViewerPanel>(R.id.pdf_pages_panel)
        assertEquals(2, panel.adapter!!.itemCount)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.pdf_toolbar).visibility)
    }

    @Test
    fun aLineAndARectangleDrawnAndSavedAreInTheFileAndTheFileIsQueuedForUpload() {
        val file = downloadedPdf()
        val activity = open(file)
        // The blank page has no path operators before anything is drawn.
        assertTrue(pathOperators(file).isEmpty())

        drawLineAndRectangle(activity)
        assertTrue(activity.findViewById<Button>(R.id.pdf_undo).isEnabled)
        // Each shape spans the drag: a third of the page's width (595 points) across.
        renderer(activity).currentPage.pageData.map { it as TwoEditPointsAnnotation }.forEach { assertTrue(it.secondPoint.x - it.firstPoint.x > 150) }
        click(activity, R.id.pdf_save)
        // The toast is the sign that the save has finished.
        settle { ShadowToast.getTextOfLatestToast() != null }

        val ops = pathOperators(file)
        // Each shape's path starts with one m, so the line and the rectangle give two.
        assertEquals(ops.toString(), 2, ops.count { it == "m" })
        assertTrue(isQueuedForUpload(file))
    }

    @Test
    fun undoTakesBackTheLastMarkupFirstAndIsOffOnceNoneIsLeft() {
        val activity = open(downloadedPdf())
        drawLineAndRectangle(activity)
        val undo = activity.findViewById<Button>(R.id.pdf_undo)
        // The same pageData object is read after each undo, so it shows what each undo removed.
        val page = renderer(activity).currentPage.pageData

        click(activity, R.id.pdf_undo)
        // The rectangle, drawn last, goes first, and only the line remains.
        assertEquals(listOf(LineAnnotation::class.java), page.map { it.javaClass })
        assertTrue(undo.isEnabled)
        click(activity, R.id.pdf_undo)
        assertTrue(page.none())
        assertFalse(undo.isEnabled)
    }

    @Test
    fun saveAsWritesTheMarkupsIntoACopyUnderTheNewNameAndLeavesTheOriginal() {
        val file = downloadedPdf()
        val original = file.readBytes()
        val activity = open(file)
        drawLineAndRectangle(activity)

        click(activity, R.id.pdf_save_as)
        // single() requires exactly one dialog fragment, the name dialog.
        val dialog = activity.supportFragmentManager.fragments.filterIsInstance<DialogFragment>().single()
        val view = dialog.requireView()
        view.findViewById<EditText>(R.id.inputField).setText("plan marked")
        // idle() lets the text change reach the dialog before save is tapped.
        shadowOf(Looper.getMainLooper()).idle()
        view.findViewById<View>(R.id.dialogSaveButton).performClick()
        settle { ShadowToast.getTextOfLatestToast() != null }

        val copy = File(file.parentFile, "plan marked.pdf")
        assertEquals("Saved plan marked.pdf", ShadowToast.getTextOfLatestToast())
        assertEquals(2, pathOperators(copy).count { it == "m" })
        assertTrue(isQueuedForUpload(copy))
        // The original file's bytes are unchanged, as read before the viewer opened it.
        assertArrayEquals(original, file.readBytes())
    }

    /**
     * The sheet's related files as the server sends them beside an exported PDF: snap points and
     * the measure data (one viewport over the whole A4 page, drawn at 1:50, lengths in metres).
     */
    private fun withMeasureData(file: File, vararg snapPoints: Pair<Double, Double>): FileInfo {
        val snap = File(file.parentFile, "plan.vwsnap")
        // The snap file as written: four little-endian ints (1, 0, 1 and the point count) in 16
        // bytes, then two little-endian doubles for each point, 16 bytes each; two points give 48
        // bytes.
        val buffer = ByteBuffer.allocate(16 + 16 * snapPoints.size).order(ByteOrder.LITTLE_ENDIAN)
        buffer.putInt(1).putInt(0).putInt(1).putInt(snapPoints.size)
        snapPoints.forEach { buffer.putDouble(it.first).putDouble(it.second) }
        snap.writeBytes(buffer.array())
        val xml = """<?xml version="1.0"?>
            <data><Page><Name>Sheet 1</Name><DPI>72</DPI>
              <Units><Style>0</Style><UnitsPerInch>0.0254</UnitsPerInch><UnitMark> m</UnitMark><DecDimPrecission>2</DecDimPrecission></Units>
              <Viewport><Info><LocX>0</LocX><LocY>0</LocY><Rotation>0</Rotation><Scale>50</Scale></Info>
                <Crop><Rect><X>-105</X><Y>148.5</Y><Width>210</Width><Height>297</Height></Rect></Crop></Viewport>
            </Page></data>"""
        val measure = File(file.parentFile, "plan.xml.zip")
        // The zip holds a single entry, plan.xml, and sits beside the PDF as plan.xml.zip.
        ZipOutputStream(measure.outputStream()).use {
            it.putNextEntry(ZipEntry("plan.xml"))
            it.write(xml.toByteArray())
        }
        // The related files are added to the FileInfo, so the intent the composer builds from it
        // carries them.
        return fileInfo(file).apply {
            addRelatedFile(FileInfo.FILETYPE.SNAP, FileInfo().apply { name = snap.name; localFilePath = snap.path })
            addRelatedFile(FileInfo.FILETYPE.MEASUREMENT, FileInfo().apply { name = measure.name; localFilePath = measure.path })
        }
    }

    /** A tap a few pixels off the given page point (in PDF points). */
    private fun tapNear(activity: PdfViewerActivity, pageX: Float, pageY: Float) {
        val view = renderer(activity)
        val p = floatArrayOf(pageX, pageY)
        // viewMatrix maps page points to view pixels; the tap lands 3 px to the right of and 2 px
        // above the point, so the measurement has to snap onto the snap point.
        view.viewMatrix.mapPoints(p)
        val t = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p[0] + 3, p[1] - 2, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 80, MotionEvent.ACTION_UP, p[0] + 3, p[1] - 2, 0))
        // A whole second of looper time lets any delayed tap handling run before the next tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    }

    @Test
    fun aDistanceMeasuredBetweenTwoSnapPointsIsShownInTheSheetsUnitAtItsScale() {
        val file = downloadedPdf()
        // The two snap points lie on the same row, y = 400, 144 points apart.
        val info = withMeasureData(file, 150.0 to 400.0, 294.0 to 400.0)
        val intent = FileActionIntentComposer.getIntentForData(
            FileActionIntentComposer.composeIntentDataForFileInfo(info, file.path), context).blockingGet()
        val activity = Robolectric.buildActivity(PdfViewerActivity::class.java, intent).setup().get()
        // Only the pages panel is waited for here; the measure data is waited for after measure
        // mode is chosen.
        settle { (activity.findViewById<PdfViewerPanel>(R.id.pdf_pages_panel).adapter?.itemCount ?: 0) > 0 }

        click(activity, R.id.mode_measure)
        settle { renderer(activity).measureData != null }
        tapNear(activity, 150f, 400f)
        tapNear(activity, 294f, 400f)
        val view = renderer(activity)
        // A draw pass into an offscreen bitmap is run before the status text is read.
        view.draw(Canvas(Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)))

        // 144 points = 2 inches = 50.8 mm on paper, 2.54 m at 1:50.
        assertEquals("Distance: 2.54 m", activity.findViewById<TextView>(R.id.pdf_status).text.toString())
    }

    private fun textAnnotations(activity: PdfViewerActivity): List<TextAnnotation> =
        renderer(activity).currentPage.pageData.filterIsInstance<TextAnnotation>()

    /** Taps in text mode, which adds a text markup and opens the editor for it. */
    private fun tapNewText(activity: PdfViewerActivity): AnnotationEditActivity {
        click(activity, R.id.mode_annotate)
        click(activity, R.id.menu_text)
        // A drag whose start and end are the same point acts as a tap at 40% of the view's width
        // and height.
        drag(renderer(activity), 0.4f, 0.4f, 0.4f, 0.4f)
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(AnnotationEditActivity::class.java.name, request.intent.component!!.className)
        return Robolectric.buildActivity(AnnotationEditActivity::class.java, request.intent).setup().get()
    }

    private fun returnResult(viewer: PdfViewerActivity, editor: AnnotationEditActivity) {
        val shadowEditor = shadowOf(editor)
        // Done and cancel both finish the editor; its result code and data are then handed back to
        // the viewer through receiveResult.
        assertTrue(editor.isFinishing)
        shadowOf(viewer).receiveResult(editor.intent, shadowEditor.resultCode, shadowEditor.resultIntent)
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun theTextEditorSavesTheEditedTextIntoTheMarkup() {
        val viewer = open(downloadedPdf())
        val editor = tapNewText(viewer)
        editor.findViewById<EditText>(R.id.editText).setText("Door 2")
        editor.findViewById<View>(R.id.done).performClick()

        assertEquals(AnnotationEditActivity.RESULT_SAVE, shadowOf(editor).resultCode)
        returnResult(viewer, editor)
        assertEquals("Door 2", textAnnotations(viewer).single().comment)
    }

    @Test
    fun cancellingTheEditorOfANewTextMarkupRemovesItAndItsUndoStep() {
        val viewer = open(downloadedPdf())
        val editor = tapNewText(viewer)
        assertEquals(1, textAnnotations(viewer).size)
        editor.findViewById<View>(R.id.cancel).performClick()

        assertEquals(AnnotationEditActivity.RESULT_CANCELED_DELETE, shadowOf(editor).resultCode)
        returnResult(viewer, editor)
        assertTrue(textAnnotations(viewer).isEmpty())
        // Cancelling a new text markup removes both the markup and its undo step, so nothing is
        // left to undo.
        assertFalse(renderer(viewer).currentPage.pageData.undoManager.canUndo())
    }
}
