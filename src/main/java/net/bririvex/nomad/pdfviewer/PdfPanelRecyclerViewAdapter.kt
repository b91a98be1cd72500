/*
 * Feeds the PDF pages panel, where each row shows a page name and a thumbnail taken from a
 * position-keyed bitmap cache held in the view model's state. On a cache miss the row shows a
 * spinner and asks the ThumbnailListener to render the page, passing the adapter itself as the
 * render callback. renderDone then stores the bitmap, trims the cache and rebinds that row.
 * addedForLoading stops a position from being requested twice while its render is pending.
 * setThumbnailListener must be called before any row is bound, because listener is lateinit and is
 * used during binding.
 */
package net.bririvex.nomad.pdfviewer

import android.graphics.Bitmap
import android.graphics.Matrix
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import net.bririvex.nomad.R
import net.bririvex.nomad.view.DrawingBase

class PdfPanelRecyclerViewAdapter(
    private val viewModel: PdfViewerViewModel,
    private var pageData: List<PdfPanelPage>
) : RecyclerView.Adapter<PdfPanelViewHolder>(), DrawingBase.ThumbnailRenderListener {
    private lateinit var listener: ThumbnailListener

    /**
     * Read fresh from the view state on each access; it throws if the state or its cache is null.
     */
    private val thumbnailCache: Map<Int, Bitmap>
        get() = viewModel.viewState.value?.thumbnailsCache!!

    /**
     * Positions whose render has been requested but not yet delivered; entries leave in renderDone
     * or when evicted from the cache.
     */
    private val addedForLoading = hashSetOf<Int>()

    fun setThumbnailListener(listener: ThumbnailListener) {
        this.listener = listener
    }

    fun setPageData(data: List<PdfPanelPage>) {
        pageData = data
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PdfPanelViewHolder {
        val v: View = LayoutInflater.from(parent.context)
            .inflate(R.layout.pdfviewer_pages_listitem, parent, false)
        return PdfPanelViewHolder(v)
    }

    override fun getItemCount() = pageData.size

    override fun onBindViewHolder(holder: PdfPanelViewHolder, position: Int) {
        holder.pageName.text = pageData[position].name

        holder.view.setOnClickListener {
            listener.onThumbnailClicked(position)
        }

        if (thumbnailCache.containsKey(position)) {
            setThumbnail(holder, thumbnailCache.getValue(position))
        } else {
            holder.thumbnailView.visibility = View.INVISIBLE
            holder.progressBar.visibility = View.VISIBLE

            loadThumbnailForPosition(
                position,
                holder.view.context.resources.getDimensionPixelSize(R.dimen.pdf_viewer_panel_thumbnail_size)
            )
        }
    }

    override fun renderDone(position: Int, thumbnail: Bitmap) {
        viewModel.addThumbnailToCache(position, thumbnail)
        clearCacheIfNeeded()
        addedForLoading.remove(position)

        // Rebinding the row now finds the bitmap in the cache and swaps the spinner for the image.
        notifyItemChanged(position)
    }

    private fun loadThumbnailForPosition(position: Int, thumbnailSize: Int) {
        if (!addedForLoading.contains(position)) {
            val matrix = getThumbnailMatrix(position, thumbnailSize)
            listener.onStartLoadingThumbnail(matrix, thumbnailSize, position, this)
            addedForLoading.add(position)
        }
    }

    private fun getThumbnailMatrix(position: Int, thumbnailSize: Int): Matrix {
        val page = pageData[position].page
        val pageWidth = page.displayWidth
        val pageHeight = page.displayHeight

        // Fits the longer side to thumbnailSize: a 600x800 page with a 200 px thumbnail gives a
        // scale of 0.25.
        val scaleFactor = thumbnailSize.toFloat() / maxOf(pageWidth, pageHeight)

        val matrix = Matrix()
        // Centres the scaled page in the square: in the example the page becomes 150x200, so x is
        // offset by (200-150)/2 = 25 and y by 0.
        matrix.setTranslate(
            ((thumbnailSize - (pageWidth * scaleFactor).toInt()) / 2).toFloat(),
            ((thumbnailSize - (pageHeight * scaleFactor).toInt()) / 2).toFloat()
        )
        // preScale puts the scale before the translation, so the page is scaled first and then
        // shifted by the offsets above.
        matrix.preScale(scaleFactor, scaleFactor)
        return matrix
    }

    private fun clearCacheIfNeeded() {
        if (thumbnailCache.size > MAX_CACHE_SIZE) {
            // Evicts whichever key the map iterator yields first, so which page goes depends on
            // the map kept by the view model; each call removes one entry.
            val toRemove = thumbnailCache.keys.iterator().next()
            viewModel.removeFromThumbnailCache(toRemove)
            // Forgetting the position lets a later bind request it again.
            addedForLoading.remove(toRemove)
        }
    }

    private fun setThumbnail(holder: PdfPanelViewHolder, thumbnail: Bitmap) {
        holder.thumbnailView.setImageBitmap(thumbnail)
        holder.thumbnailView.visibility = View.VISIBLE
        holder.progressBar.visibility = View.INVISIBLE
        holder.thumbnailView.invalidate()
    }

    interface ThumbnailListener {
        fun onStartLoadingThumbnail(
            matrix: Matrix,
            thumbSize: Int,
            position: Int,
            listener: DrawingBase.ThumbnailRenderListener
        )

        fun onThumbnailClicked(position: Int)
    }

    companion object {
        private const val MAX_CACHE_SIZE = 100
    }
}
