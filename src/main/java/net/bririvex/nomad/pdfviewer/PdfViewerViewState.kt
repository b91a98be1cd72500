/*
 * Holds a snapshot of the viewer's UI state, with defaults for a fresh viewer. Because copy keeps
 * the same thumbnailsCache map, every state derived from one instance shares its cached bitmaps.
 */
package net.bririvex.nomad.pdfviewer

import android.graphics.Bitmap
import net.bririvex.nomad.view.DrawingRenderer
import net.bririvex.vwcommon.models.VWFileMetadata
import net.bririvex.widget.Toolbar

data class PdfViewerViewState(
    val isEditingEnabled: Boolean = true,
    val panelState: PanelState = PanelState.CLOSED,
    val toolbarMode: Toolbar.MODE = Toolbar.MODE.SELECT,
    val subMenuMode: Toolbar.SUBMENU_MODE = Toolbar.SUBMENU_MODE.NONE,
    val thumbnailsCache: MutableMap<Int, Bitmap> = mutableMapOf(),
    val rendererState: DrawingRenderer.ViewState? = null,
    val touchMode: Int = 0,
    val measureSaveData: VWFileMetadata? = null
)
