/*
 * Backs a RecyclerView of shared files and folders, and draws each one either as a grid cell or as
 * a list row, with a larger row for tablets. The grid and tablet flags are set by the caller and
 * are read in onCreateViewHolder to pick the layout and holder class. onBindViewHolder first fills
 * the fields every holder has (thumbnail, storage icon, status badges, click handlers), then the
 * fields of that holder's own type. The adapter loads thumbnails through the ThumbnailLoader
 * members it overrides, and passes clicks and menu actions on to the listener.
 */
package net.bririvex.nomad.shared.ui

import android.content.res.Resources
import android.graphics.drawable.AnimatedVectorDrawable
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat

import java.util.HashMap

import net.bririvex.genericutils.removeLastPathComponent
import net.bririvex.genericutils.trimEndingPathSeparator
import net.bririvex.nomad.R
import net.bririvex.nomad.shared.ui.viewholders.BaseViewHolder
import net.bririvex.nomad.shared.ui.viewholders.GridViewHolder
import net.bririvex.nomad.shared.ui.viewholders.ListViewHolder
import net.bririvex.nomad.shared.ui.viewholders.ListViewHolderLarge
import net.bririvex.nomad.thumbnails.ThumbnailLoader
import net.bririvex.nomad.thumbnails.ThumbnailManager
import net.bririvex.utils.DateTimeConversion
import net.bririvex.utils.StringUtils
import net.bririvex.widgets.sectionedrecyclerviewadapter.SectionedViewHolder

class SharedListAdapter : RecyclerView.Adapter<BaseViewHolder>(), ThumbnailLoader {

    /**
     * Picks ListViewHolderLarge over ListViewHolder when the adapter is not in grid mode.
     */
    private var isTablet: Boolean = false

    /**
     * This must be set before the first bind, because setupBaseViewHolder passes it to
     * contextMenuButton.setup right away, and an unset lateinit throws there.
     */
    lateinit var listener: OnSharedItemViewClickListener

    /**
     * Read only when a view holder is created, so a change takes effect only for holders made
     * after the call.
     */
    private var isGrid: Boolean = true

    private var dataSet: List<UISharedModel> = emptyList()

    /**
     * Satisfies ThumbnailLoader; this adapter never reads or writes the map itself.
     */
    override val filePathToServerModDate: MutableMap<String, Long> = HashMap()
    /**
     * Created on first access, which is the first setThumbnail call made while binding.
     */
    override val thumbnailManager: ThumbnailManager by lazy {
        ThumbnailManager.getInstance()
    }

    /**
     * Each item's id is its position (see getItemId).
     */
    init {
        this.setHasStableIds(true)
    }

    fun isGrid(): Boolean {
        return isGrid
    }

    fun setGrid(isGrid: Boolean) {
        this.isGrid = isGrid
    }

    fun isTablet(): Boolean {
        return isTablet
    }

    fun setTablet(isTablet: Boolean) {
        this.isTablet = isTablet
    }

    fun getDataSize(): Int {
        return dataSet.size
    }

    /**
     * When the new list is longer, the old rows are assumed to be unchanged, and only the added
     * tail is announced as inserted. For example, going from 10 items to 14 calls
     * notifyItemRangeInserted(10, 4). A list of equal or smaller size refreshes the whole adapter.
     */
    fun setData(data: List<UISharedModel>) {
        val previousDataSize = dataSet.size
        dataSet = data
        val changeInDataSize = data.size - previousDataSize

        if (changeInDataSize > 0) {
            notifyItemRangeInserted(previousDataSize, changeInDataSize)
        } else {
            notifyDataSetChanged()
        }
    }

    /**
     * Finds the item by resourceUri and replaces only the first match. A model whose URI is not in
     * the list is ignored. The list is copied before the replacement, so the list passed to
     * setData is not changed.
     */
    fun updateItem(model: UISharedModel) {
        val modelIndex = dataSet.indexOfFirst { element ->
            element.resourceUri == model.resourceUri
        }

        if (modelIndex != -1) {
            val mutableDataSet = dataSet.toMutableList()
            mutableDataSet[modelIndex] = model
            dataSet = mutableDataSet
            notifyItemChanged(modelIndex)
        }
    }


    /**
     * The grid layout goes with GridViewHolder. Both the phone and tablet list holders are built
     * from the same list layout.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
        val resource = if (isGrid) {
            R.layout.view_holder_shared_grid
        } else {
            R.layout.view_holder_shared_list
        }
        val view = LayoutInflater.from(parent.context).inflate(resource, parent, false)

        return if (isGrid) {
            return GridViewHolder(view)
        } else if (isTablet) {
            ListViewHolderLarge(view)
        } else {
            return ListViewHolder(view)
        }
    }

    /**
     * Items are bound first, and only then are the layout params put back on the item view. Any
     * StaggeredGridLayoutManager params are marked as not full span, so every item fills a single
     * column.
     */
    override fun onBindViewHolder(viewHolder: BaseViewHolder, position: Int) {
        val layoutParams = getLayoutParams(viewHolder)
        layoutParams?.isFullSpan = false
        val item = dataSet[position]
        setupBaseViewHolder(item, viewHolder)

        if (viewHolder is GridViewHolder) setupGridViewHolder(viewHolder, item)
        else if (viewHolder is ListViewHolder) setupListViewHolder(viewHolder, item)
        else if (viewHolder is ListViewHolderLarge) setupTabletListViewHolder(
            viewHolder,
            item
        )

        layoutParams?.let { viewHolder.itemView.layoutParams = layoutParams }
    }

    override fun getItemCount(): Int {
        return dataSet.size
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    /**
     * Params from a GridLayoutManager are swapped for new staggered params (full width,
     * wrap-content height). Existing staggered params are reused as they are. Any other kind gives
     * null, and the item view is then left unchanged.
     */
    private fun getLayoutParams(holder: SectionedViewHolder): StaggeredGridLayoutManager.LayoutParams? {
        val layoutParams = holder.itemView.layoutParams
        return if (layoutParams is GridLayoutManager.LayoutParams) {
            StaggeredGridLayoutManager.LayoutParams(
                StaggeredGridLayoutManager.LayoutParams.MATCH_PARENT,
                StaggeredGridLayoutManager.LayoutParams.WRAP_CONTENT
            )
        } else if (layoutParams is StaggeredGridLayoutManager.LayoutParams) {
            holder.itemView.layoutParams as StaggeredGridLayoutManager.LayoutParams
        } else {
            null
        }
    }


    private fun setupBaseViewHolder(model: UISharedModel, viewHolder: BaseViewHolder) {
        setThumbnail(model, viewHolder.icon)
        // The click reports layoutPosition at the time of the click, not the position at bind
        // time.
        viewHolder.itemView.setOnClickListener {
            listener.onItemClicked(model, viewHolder.layoutPosition)
        }
        viewHolder.itemView.setOnTouchListener { v, event ->
            viewHolder.onTouch(v, event, ContextCompat.getColor(v.context, R.color.VWVersionColor), model.isFolder)
        }
        viewHolder.itemView.setOnLongClickListener {
            listener.onItemLongClicked()
            true
        }
        // Picks the icon from the raw path prefix: "dropbox" and "google_drive" get their own
        // icons, and every other prefix, including "s3", gets the home icon.
        viewHolder.storageImageView.setImageResource(
            when {
                model.path.startsWith("dropbox") -> {
                    R.drawable.ic_dropbox_gray
                }
                model.path.startsWith("google_drive") -> {
                    R.drawable.ic_google_drive_gray
                }
                else -> {
                    R.drawable.ic_home_gray
                }
            }
        )
        viewHolder.fileNameTextView.setText(model.name)
        viewHolder.warningIcon.visibility = View.GONE

        setupJobRunningIcon(model, viewHolder)
        viewHolder.isDownloadedImageView.visibility =
            if (model.isDownloaded) View.VISIBLE else View.INVISIBLE
        viewHolder.sharedIcon.visibility =
            if (model.isShared) View.VISIBLE else View.INVISIBLE
        viewHolder.linkCreatedIcon.visibility =
            if (model.hasSharedLink) View.VISIBLE else View.INVISIBLE

        viewHolder.contextMenuButton.setup(model, listener)
    }

    /**
     * Starts the animation whether or not the icon will be shown. Below API N the drawable is cast
     * to the compat class, and from N onward to the platform AnimatedVectorDrawable. If the
     * drawable is of the other class, the cast throws.
     */
    private fun setupJobRunningIcon(model: UISharedModel, viewHolder: BaseViewHolder) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            val drawable = viewHolder.jobRunningIcon.drawable
            (drawable as AnimatedVectorDrawableCompat).start()
        } else {
            val drawable = viewHolder.jobRunningIcon.drawable
            (drawable as AnimatedVectorDrawable).start()
        }
        if (model.hasRunningJobs) {
            viewHolder.jobRunningIcon.visibility = View.VISIBLE
        } else {
            viewHolder.jobRunningIcon.visibility = View.INVISIBLE
        }
    }

    private fun setupTabletListViewHolder(viewHolder: ListViewHolderLarge, model: UISharedModel) {
        // Shows only the first component returned by formatDateAndTime.
        viewHolder.dateLastShared.text = DateTimeConversion.formatDateAndTime(model.lastShareDate).component1()
        viewHolder.filePathTextView.text = getPathForVisualization(viewHolder.itemView.context.resources, model)
        viewHolder.sharedInfoContainer.fillWithUsers(model.users)
    }

    private fun setupListViewHolder(viewHolder: ListViewHolder, model: UISharedModel) {
        viewHolder.filePathTextView.text = getPathForVisualization(viewHolder.itemView.context.resources, model)
    }

    private fun setupGridViewHolder(viewHolder: GridViewHolder, model: UISharedModel) {
        // The size is shown only for files whose size is known. Folders and files without a size
        // hide the field completely.
        if (model.size != null && !model.isFolder) {
            viewHolder.fileSizeTextView.visibility = View.VISIBLE
            viewHolder.fileSizeTextView.text = StringUtils.humanReadableByteCount(model.size!!, false)
        } else {
            viewHolder.fileSizeTextView.visibility = View.GONE
        }
    }

    /**
     * Takes the value that removeLastPathComponent and then trimEndingPathSeparator make from the
     * model path. A known storage prefix at its start is replaced with that storage's display
     * name; for example, a value starting with "s3" gets the home navigation string in place of
     * those two characters. The prefix check looks at the raw string, not at a whole path segment.
     */
    private fun getPathForVisualization(resources: Resources, model: UISharedModel): String {
        var pathForVisualization = trimEndingPathSeparator(removeLastPathComponent(model.path))
        pathForVisualization = if (pathForVisualization.startsWith("dropbox")) {
            pathForVisualization.replaceFirst("dropbox", resources.getString(R.string.files_tab_navigation_dropbox))
        } else if (pathForVisualization.startsWith("s3")) {
            pathForVisualization.replaceFirst("s3", resources.getString(R.string.files_tab_navigation_home))
        } else if (pathForVisualization.startsWith("google_drive")) {
            pathForVisualization.replaceFirst("google_drive", resources.getString(R.string.files_tab_navigation_google_drive))
        } else {
            pathForVisualization
        }
        return pathForVisualization
    }

    private fun setThumbnail(model: UISharedModel, imageView: ImageView) {
        // Folders get a fixed icon. For files, the name, local path, thumbnail URL and server
        // modification time are passed to handleFileThumbnail, and a missing URL becomes an empty
        // string.
        if (model.isFolder) {
            handleFolderThumbnail(imageView)
        } else {
            handleFileThumbnail(
                model.name,
                model.localFilePath,
                model.thumbnailUrl ?: "",
                model.thumbnailUrl ?: "",
                imageView,
                model.serverLastModified
            )
        }
    }

    /**
     * Clears any thumbnail load pending on this recycled view before the folder icon is set, so a
     * late result cannot replace the icon.
     */
    private fun handleFolderThumbnail(imageView: ImageView) {
        thumbnailManager.clearLoadThumbnail(imageView)
        imageView.scaleType = ImageView.ScaleType.FIT_CENTER
        imageView.setImageResource(R.drawable.ic_folder)
    }
}
