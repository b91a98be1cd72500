/*
 * Shows page thumbnails in a vertical list and opens or closes the thumbnail panel. The host must
 * call setPanelCommunicator and setViewModel before setOpen or any thumbnail event, because both
 * fields are lateinit. setViewModel builds the adapter over the shared pageData list and registers
 * this view as its thumbnail listener. Opening or closing logs a metric, moves the layout
 * guideline through the communicator and records the panel state in the view model. Thumbnail
 * rendering and page jumps are handed to the communicator.
 */
package net.bririvex.nomad.pdfviewer

import android.content.Context
import android.graphics.Matrix
import android.util.AttributeSet
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import net.bririvex.nomad.data.metrics.MetricsEventHandler
import net.bririvex.nomad.view.DrawingBase

class PdfViewerPanel(context: Context, attributeSet: AttributeSet) : RecyclerView(context, attributeSet),
    PdfPanelRecyclerViewAdapter.ThumbnailListener {

    companion object {
        // Guideline positions as a fraction of the screen width
        private const val OPENED_PANEL_SPAN_SCREEN_RATIO = 0.7f
        private const val CLOSED_PANEL_SPAN_SCREEN_RATIO = 1.0f
    }

    private lateinit var communicator: PanelComponentCommunicator
    private lateinit var viewModel: PdfViewerViewModel
    /**
     * The list object is kept for the panel's lifetime, and the adapter receives this same list,
     * so setPageData refills it in place rather than replacing it.
     */
    private val pageData: MutableList<PdfPanelPage> = mutableListOf()

    private fun getPanelListViewAdapter(): PdfPanelRecyclerViewAdapter? {
        return adapter as? PdfPanelRecyclerViewAdapter
    }

    init {
        setHasFixedSize(false)
        layoutManager = LinearLayoutManager(context)
    }

    fun setPanelCommunicator(communicator: PanelComponentCommunicator) {
        this.communicator = communicator
    }

    fun setViewModel(viewModel: PdfViewerViewModel) {
        this.viewModel = viewModel
        adapter = PdfPanelRecyclerViewAdapter(viewModel, pageData)
        getPanelListViewAdapter()?.setThumbnailListener(this)
    }

    /**
     * If this runs before setViewModel, there is no adapter yet, so only pageData is filled; the
     * adapter picks it up when setViewModel creates it.
     */
    fun setPageData(panelPageData: List<PdfPanelPage>) {
        pageData.clear()
        pageData.addAll(panelPageData)
        getPanelListViewAdapter()?.setPageData(pageData)
    }

    fun setOpen(shouldOpen: Boolean) {
        trackMetric(if (shouldOpen) "page_thumbnail_tab_opened"
        else "page_thumbnail_tab_closed")
        communicator.moveGuideline(
            if (shouldOpen) OPENED_PANEL_SPAN_SCREEN_RATIO
            else CLOSED_PANEL_SPAN_SCREEN_RATIO
        )
        viewModel.setPanelState(if (shouldOpen) PanelState.OPENED else PanelState.CLOSED)
    }

    override fun onStartLoadingThumbnail(matrix: Matrix, thumbSize: Int, position: Int,
                                         listener: DrawingBase.ThumbnailRenderListener) {
        communicator.loadThumbnail(matrix, thumbSize, position, listener)
    }

    override fun onThumbnailClicked(position: Int) {
        trackMetric("page_changed_from_thumbnail_view")
        // Closing first sets the guideline to 1.0 and the panel state to CLOSED, and only then
        // does the communicator jump to the chosen page.
        setOpen(false)
        communicator.goToPage(position)
    }

    private fun trackMetric(tag: String) {
        MetricsEventHandler.trackEvent(
            "USER_ACTION_Android",
            "drawing",
            tag,
            0L
        )
    }

    interface PanelComponentCommunicator {

        fun moveGuideline(percent: Float)

        fun goToPage(position: Int)

        fun loadThumbnail(matrix: Matrix, thumbSize: Int, position: Int,
                          listener: DrawingBase.ThumbnailRenderListener)
    }
}
