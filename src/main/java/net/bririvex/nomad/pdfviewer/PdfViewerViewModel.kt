/*
 * Holds the viewer's UI state as a single LiveData of PdfViewerViewState, which starts with that
 * class's defaults. Each setter copies the current state with one field changed and assigns the
 * copy, so observers receive a new object. The thumbnail cache is the exception: it is edited in
 * place.
 */
package net.bririvex.nomad.pdfviewer

import android.graphics.Bitmap
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import net.bririvex.nomad.view.DrawingRenderer
import net.bririvex.vwcommon.models.VWFileMetadata
import net.bririvex.widget.Toolbar

class PdfViewerViewModel : ViewModel() {

    val viewState = MutableLiveData<PdfViewerViewState>().apply {
        value = PdfViewerViewState()
    }

    fun setEditingEnabled(isEnabled: Boolean) {
        // If the value were ever null, the safe call would assign null again and the update would
        // be dropped.
        viewState.value = viewState.value?.copy(isEditingEnabled = isEnabled)
    }

    fun setPanelState(state: PanelState) {
        viewState.value = viewState.value?.copy(panelState = state)
    }

    fun setSubMenuMode(mode: Toolbar.SUBMENU_MODE) {
        viewState.value = viewState.value?.copy(subMenuMode = mode)
    }

    fun setToolbarMode(mode: Toolbar.MODE) {
        viewState.value = viewState.value?.copy(toolbarMode = mode)
    }

    // The cache map is mutated in place; observers are not notified
    fun addThumbnailToCache(position: Int, bitmap: Bitmap) {
        viewState.value?.thumbnailsCache?.put(position, bitmap)
    }

    fun removeFromThumbnailCache(position: Int) {
        viewState.value?.thumbnailsCache?.remove(position)
    }

    fun setRendererState(state: DrawingRenderer.ViewState) {
        viewState.value = viewState.value?.copy(rendererState = state)
    }

    fun setTouchMode(mode: Int) {
        viewState.value = viewState.value?.copy(touchMode = mode)
    }

    /**
     * A new loader is made for each call. Its result reaches measureSaveData through
     * onMetadataLoaded, and that assignment to viewState.value must happen on the main thread.
     */
    fun loadMeasureData(currentPage: PdfPage) {
        PdfRelatedFilesLoader().loadPageData(currentPage, ::onMetadataLoaded)
    }

    private fun onMetadataLoaded(metadata: VWFileMetadata) {
        viewState.value = viewState.value?.copy(measureSaveData = metadata)
    }
}
