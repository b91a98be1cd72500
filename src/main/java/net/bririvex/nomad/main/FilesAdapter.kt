/*
 * Gives folder and file lists a shared two-section RecyclerView adapter base, holding selection,
 * filter, thumbnail-cache and touch-highlight logic while subclasses supply data access and
 * per-model facts through abstract members. Binding maps an absolute adapter position through
 * getDataSourcePosition to an index into filesDisplayed, then setupViewHolder fills every row
 * widget for that model. Selection state lives in isInSelectionMode and selectedItems, and
 * changing either triggers a full rebind. The observer clears the image-view thumbnail cache on
 * full data changes, and destroy unregisters it before emptying every cache.
 */
package net.bririvex.nomad.main

import android.graphics.Bitmap
import android.graphics.PorterDuff
import android.graphics.drawable.AnimatedVectorDrawable
import android.os.Build
import android.view.MotionEvent
import android.view.View
import android.widget.Filterable
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat
import java.util.Date
import net.bririvex.genericutils.decodeSpecialCharacters
import net.bririvex.nomad.R
import net.bririvex.nomad.data.FileInfo
import net.bririvex.nomad.data.api.retrofit.models.jobs.Job
import net.bririvex.nomad.filelist.viewholders.BaseViewHolder
import net.bririvex.nomad.filelist.viewholders.FileListViewHolder
import net.bririvex.nomad.filelist.viewholders.FileViewHolder
import net.bririvex.nomad.filelist.viewholders.FolderViewHolder
import net.bririvex.nomad.jobs.CurrentJobsState
import net.bririvex.nomad.thumbnails.ThumbnailLoader
import net.bririvex.nomad.thumbnails.ThumbnailManager
import net.bririvex.utils.ContextMenuButton
import net.bririvex.utils.DateTimeConversion
import net.bririvex.utils.FileInfoUtils
import net.bririvex.utils.MiscUtils
import net.bririvex.utils.StringExtensions
import net.bririvex.utils.StringUtils
import net.bririvex.widgets.sectionedrecyclerviewadapter.SectionedRecyclerViewAdapter
import net.bririvex.widgets.sectionedrecyclerviewadapter.SectionedViewHolder

/**
 * Base adapter to be used for files and folders.
 */

abstract class FilesAdapter<T>(private val onFileListClickItemListener: FilesClickListener<T>) :
    SectionedRecyclerViewAdapter<SectionedViewHolder>(), ThumbnailLoader, Filterable, FilesFilterListener<T> {

    /**
     * While true, shouldShowContextMenu returns false, so rows hide their context menu button.
     */
    private var isInSelectionMode: Boolean = false

    override val thumbnailManager: ThumbnailManager by lazy {
        ThumbnailManager.getInstance()
    }

    /**
     * Keyed by file path and emptied by clearCache together with the thumbnail caches.
     */
    override val filePathToServerModDate: MutableMap<String, Long> = HashMap()

    /**
     * Matched against rows by resource URI in isModelSelected rather than by object equality, so a
     * different instance of the same resource still counts as selected.
     */
    private val selectedItems: MutableList<T> = mutableListOf()

    /**
     * Only onChanged is overridden, so notifyDataSetChanged clears the image-view cache but
     * item-range notifications such as notifyItemChanged do not.
     */
    protected val observer: RecyclerView.AdapterDataObserver = object : RecyclerView.AdapterDataObserver() {
        override fun onChanged() {
            super.onChanged()
            thumbnailManager.clearImageViewCache()
        }
    }

    /**
     * Section 0 holds folders and section 1 files; the two header ids differ so each section
     * header keeps its own stable id.
     */
    companion object {
        const val FOLDERS_SECTION: Int = 0
        const val FILES_SECTION: Int = 1
        const val FOLDER_HEADER_ID = 1352345214
        const val FILE_HEADER_ID = 1153254153
        const val VIEW_TYPE_FILE = 1
        const val VIEW_TYPE_FOLDER = 2
    }

    /**
     * Unregisters the observer first so clearing the caches cannot be followed by further observer
     * callbacks from this adapter.
     */
    fun destroy() {
        this.unregisterAdapterDataObserver(observer)
        clearCache()
    }

    //region Lifecycle Management
    fun clearCache() {
        thumbnailManager.clearBitmapCache()
        thumbnailManager.clearImageViewCache()
        filePathToServerModDate.clear()
    }

    /**
     * A full rebind is needed because every visible row's context menu visibility depends on this
     * flag.
     */
    fun setIsInSelectionMode(isInSelectionMode: Boolean) {
        this.isInSelectionMode = isInSelectionMode

        notifyDataSetChanged()
    }

    /**
     * Replaces rather than merges the selection; an empty list deselects every row on the
     * following rebind.
     */
    fun setSelectedItems(items: List<T>) {
        this.selectedItems.clear()
        this.selectedItems.addAll(items)
        notifyDataSetChanged()
    }

    fun clearThumbnailCache() {
        thumbnailManager.clearImageViewCache()
    }

    fun restoreThumbnailCache(thumbnailsCache: HashMap<String, Bitmap>?) {
        thumbnailManager.setCache(thumbnailsCache)
    }

    /**
     * Casts the manager's cache to HashMap so the result has the type restoreThumbnailCache
     * accepts.
     */
    fun getThumbnailCache(): HashMap<String, Bitmap> {
        return thumbnailManager.cache as HashMap<String, Bitmap>
    }

    /**
     * True only when a filter is active and matched nothing; with an empty filter string it is
     * false even if there are no files.
     */
    val isFilterEmpty: Boolean
        get() = (filteredFiles.isEmpty()) && (filterString.isNotEmpty())
    //endregion

    //region Adapter Lifecycle
    override fun onBindFooterViewHolder(holder: SectionedViewHolder, section: Int) {
    }

    /**
     * Any section other than FILES_SECTION, including FOLDERS_SECTION, gets the folder header id.
     */
    override fun getHeaderId(section: Int): Long {
        return if (section == FILES_SECTION) FILE_HEADER_ID.toLong() else FOLDER_HEADER_ID.toLong()
    }

    /**
     * Rebinds an existing holder in place without a notify call; invalidate forces the row to
     * redraw with the new values.
     */
    fun onModelUpdated(viewHolder: BaseViewHolder, model: T) {
        setupViewHolder(viewHolder, model)
        viewHolder.itemView.invalidate()
    }

    /**
     * The position comes from the subclass's getItemPosition, so it must be an adapter position
     * for notifyItemChanged to refresh the right row.
     */
    fun notifyItemChangedForModel(model: T) = notifyItemChanged(getItemPosition(model))

    override fun onBindViewHolder(
        holder: SectionedViewHolder,
        section: Int,
        relativePosition: Int,
        absolutePosition: Int
    ) {
        // Uses the absolute position, which getModelForPosition maps to a data index; every holder
        // bound here is cast to BaseViewHolder.
        setupViewHolder(holder as BaseViewHolder, getModelForPosition(absolutePosition))
    }

    /**
     * Click listeners are attached with the model captured at bind time, and the file name is
     * decoded before the current filterString is highlighted in it.
     */
    protected open fun setupViewHolder(viewHolder: BaseViewHolder, model: T) {
        viewHolder.itemView.isSelected = isModelSelected(model)
        setupProcessingView(viewHolder, model)
        handleThumbnail(viewHolder.thumbnailView, model)
        setupClickListeners(viewHolder, model)
        setBackground(viewHolder, false, model)
        setupContextMenuButton(viewHolder.contextMenuButton, model)
        viewHolder.fileNameTextView.text =
            StringExtensions.highlight(filterString, decodeSpecialCharacters(getNameForModel(model)))
        updateVisibility(viewHolder, model)
        updateInfoText(viewHolder, model)
    }

    /**
     * Sums the item counts of all earlier sections and adds the position within the section.
     * Example: section 1 with 3 items in section 0 and position 2 gives id 5.
     */
    override fun getItemId(section: Int, position: Int): Long {
        var absolutePosition: Int = 0

        //First calculate the absolute position.
        if (section > 0) {
            var s = 0
            var sizeOfSectionAccumulator = 0

            while (s < section) sizeOfSectionAccumulator += getItemCount(s++)

            absolutePosition = sizeOfSectionAccumulator
        }
        absolutePosition += position

        return absolutePosition.toLong()
    }
    //endregion

    //region Updates
    override fun refreshListWithResults(results: List<T>, filter: String) {
        // Replaces the filtered list wholesale and stores the filter so later binds highlight it
        // in names.
        filteredFiles.clear()
        filteredFiles.addAll(results)
        this.filterString = filter
        notifyDataSetChanged()
    }
    //endregion

    //region Public Utility Methods
    abstract fun hasRunningJobsForModel(jobsState: CurrentJobsState, model: T): Boolean

    abstract fun getItemPosition(model: T): Int

    abstract fun isLinkCreatedForModel(model: T): Boolean

    abstract fun getNameForModel(model: T): String

    abstract fun getDateForVisualization(model: T): Date?

    abstract fun getFileSizeForModel(model: T): Long

    abstract fun getFullSizeForModel(model: T): Long

    /**
     * The result is used directly as an index into filesDisplayed by getModelForPosition and
     * getItem.
     */
    abstract fun getDataSourcePosition(absoluteListPosition: Int): Int

    abstract fun notifyItemForJob(job: Job)

    abstract fun hasFilesAndFolders(): Pair<Boolean, Boolean>

    abstract fun isValid(model: T): Boolean

    abstract fun modelIsDirectory(model: T): Boolean

    abstract fun setupContextMenuButton(contextMenuButton: ContextMenuButton, model: T)

    abstract fun updateInfoText(viewHolder: BaseViewHolder, model: T)

    abstract fun handleThumbnail(thumbnailView: ImageView, model: T)

    abstract fun isModelShared(model: T): Boolean

    abstract fun isModelDownloaded(model: T): Boolean

    /**
     * Serves as the identity key when comparing a row against selectedItems.
     */
    abstract fun getResourceUriForModel(model: T): String

    abstract var isGrid: Boolean

    abstract var filterString: String

    /**
     * Receives the results passed to refreshListWithResults.
     */
    abstract var filteredFiles: MutableList<T>

    /**
     * The list that binding and click handling index into.
     */
    abstract val filesDisplayed: List<T>


    //endregion

    //region Protected Utility Methods
    protected fun getFoldersCount(allFiles: List<T>): Int {
        // Counts models for which modelIsDirectory returns true.
        return allFiles.filter { modelIsDirectory(it) }.size
    }

    protected open fun shouldShowContextMenu(model: T): Boolean {
        // All three must hold: network available, not in selection mode, and a valid model.
        return MiscUtils.isNetworkAvailable() && !isInSelectionMode && isValid(model)
    }

    protected fun getSizeForVisualization(model: T): String {
        // Size text depends on the file type taken from the name. PDF and Bririvex files prefer
        // the full size.
        val fileType = FileInfoUtils.getFileTypeFromName(getNameForModel(model))
        // Holds the regular file size, which only the non-PDF, non-Bririvex branch uses.
        val fullSizeForModel = getFileSizeForModel(model)

        // PDF uses the full size with a fallback to the file size, Bririvex uses only the full
        // size, and every other type formats the regular size.
        var size = when (fileType) {
            FileInfo.FILETYPE.PDF -> getSizeForPdf(model)
            FileInfo.FILETYPE.BRIRIVEX -> getSizeForBririvexFile(model)
            else -> StringUtils.humanReadableByteCount(fullSizeForModel, false)
        }
        return size
    }

    protected fun updateTimeAndDate(viewHolder: FileListViewHolder, date: Date?) {
        // Date and time text views may be null, in which case the safe calls leave that layout
        // untouched.
        val (formattedDate, formattedTime) = DateTimeConversion.formatDateAndTime(date)
        viewHolder.dateTextView?.text = formattedDate
        viewHolder.timeTextView?.text = formattedTime
    }

    protected open fun updateVisibility(viewHolder: BaseViewHolder, model: T) {
        // Status icons use INVISIBLE so they keep their space and the row layout does not shift,
        // while the warning icon and menu button use GONE.
        viewHolder.isDownloadedImageView.visibility =
            if (isModelDownloaded(model)) View.VISIBLE else View.INVISIBLE
        viewHolder.isArCompatibleFile.visibility =
            if (isModelArCompatible(model)) View.VISIBLE else View.INVISIBLE
        viewHolder.isSharedImageView.visibility =
            if (isModelShared(model)) View.VISIBLE else View.INVISIBLE
        viewHolder.isLinkCreatedImageView.visibility =
            if (isLinkCreatedForModel(model)) View.VISIBLE else View.INVISIBLE
        viewHolder.warningIcon.visibility = if (!isValid(model)) View.VISIBLE else View.GONE
        viewHolder.contextMenuButton.visibility =
            if (shouldShowContextMenu(model)) View.VISIBLE else View.GONE

        // Folders have their processing indicator hidden here; file holders get theirs set in
        // setupProcessingView.
        if (modelIsDirectory(model)) viewHolder.processingView.visibility = View.INVISIBLE
    }
    //endregion

    //region Private Utility Methods
    private fun isModelSelected(model: T): Boolean {
        // Linear scan over selectedItems on every bind and background change, stopping at the
        // first URI match.
        var isSelected = false

        if (selectedItems.isNotEmpty())
            for (selected in selectedItems) {
                if (getResourceUriForModel(selected) == getResourceUriForModel(model)) {
                    isSelected = true
                    break
                }
            }
        return isSelected
    }

    private fun setupProcessingView(baseViewHolder: BaseViewHolder, model: T) {
        // Below API N the drawable is the compat animated vector, from N up the platform one; the
        // animation is started on every bind whatever its visibility.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            val drawable = baseViewHolder.processingView.drawable as AnimatedVectorDrawableCompat
            drawable.start()
        } else {
            val drawable = baseViewHolder.processingView.drawable as AnimatedVectorDrawable
            drawable.start()
        }

        // Only file holders get processing visibility from running jobs in the shared
        // CurrentJobsState, and only when the model is valid.
        if (baseViewHolder is FileViewHolder) {
            val jobsState = CurrentJobsState.getInstance()
            baseViewHolder.processingView.visibility =
                if (isValid(model) && hasRunningJobsForModel(jobsState, model)) View.VISIBLE else View.INVISIBLE
        }
    }

    private fun isModelArCompatible(model: T): Boolean {
        val fileType = FileInfoUtils.getFileTypeFromName(getNameForModel(model))
        // AR compatibility depends only on the file type derived from the name.
        return fileType == FileInfo.FILETYPE.VW_VGX
    }

    private fun setupClickListeners(baseViewHolder: BaseViewHolder, model: T) {
        // Click and long press look the model up again from layoutPosition when the event fires,
        // while touch uses the model captured at bind time.
        baseViewHolder.itemView.setOnClickListener {
            onFileListItemClick(baseViewHolder)
        }
        baseViewHolder.itemView.setOnLongClickListener {
            onFileListItemLongPress(baseViewHolder)
        }
        baseViewHolder.itemView.setOnTouchListener { _, event ->
            onItemTouch(baseViewHolder, model, event)
        }
    }

    private fun onFileListItemClick(holder: BaseViewHolder) {
        val model: T = getItem(holder.layoutPosition)
        onFileListClickItemListener.onItemClicked(holder, holder.layoutPosition, model)
    }

    private fun onFileListItemLongPress(holder: BaseViewHolder): Boolean {
        val model = getItem(holder.layoutPosition)
        onFileListClickItemListener.onItemLongPress(holder, holder.layoutPosition, model)
        // Returning true consumes the long press so a click is not also delivered.
        return true
    }

    private fun onItemTouch(viewHolder: BaseViewHolder, model: T, event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                // The pressed highlight appears only when nothing is selected, so touching during
                // a selection does not mark unselected rows.
                setBackground(viewHolder, selectedItems.isEmpty(), model)
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                // Release or cancel restores the look from the actual selection state.
                setBackground(viewHolder, false, model)
            }
        }
        // Returning false leaves the event unconsumed so click and long-press listeners still run.
        return false
    }

    private fun setBackground(viewHolder: BaseViewHolder, isTouched: Boolean, model: T) {
        // A row looks selected while touched or while its URI is in selectedItems.
        if (isTouched || isModelSelected(model)) {
            viewHolder.itemView.isSelected = true
            setSelectedColors(viewHolder)
        } else {
            viewHolder.itemView.isSelected = false
            setUnselectedColors(viewHolder)
        }
    }

    private fun setSelectedColors(viewHolder: BaseViewHolder) {
        val color = viewHolder.itemView.context.resources.getColor(R.color.VWVersionColor)

        viewHolder.isLinkCreatedImageView.setColorFilter(color)
        viewHolder.isSharedImageView.setColorFilter(color)
        viewHolder.isArCompatibleFile.setColorFilter(color)

        // The processing drawable is tinted through SRC_IN so its shape keeps the solid selection
        // color.
        viewHolder.processingView.drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN)

        if (viewHolder is FileViewHolder) {
            viewHolder.isDownloadedImageView.setColorFilter(color)
        }

        // Only folder holders have their thumbnail tinted, so file thumbnails keep their own
        // colors.
        if (viewHolder is FolderViewHolder) {
            viewHolder.thumbnailView.setColorFilter(color)
        }
    }

    /**
     * Reverses setSelectedColors widget by widget, with the same file and folder cases.
     */
    private fun setUnselectedColors(baseViewHolder: BaseViewHolder) {
        baseViewHolder.isLinkCreatedImageView.clearColorFilter()
        baseViewHolder.isSharedImageView.clearColorFilter()
        baseViewHolder.isArCompatibleFile.clearColorFilter()
        baseViewHolder.processingView.drawable.clearColorFilter()

        if (baseViewHolder is FileViewHolder) {
            baseViewHolder.isDownloadedImageView.clearColorFilter()
        }

        if (baseViewHolder is FolderViewHolder) {
            baseViewHolder.thumbnailView.clearColorFilter()
        }
    }

    private fun getModelForPosition(position: Int): T {
        // Maps the absolute adapter position to an index in filesDisplayed.
        val position = getDataSourcePosition(position)
        return filesDisplayed[position]
    }

    private fun getSizeForPdf(model: T): String {
        val fullSizeForModel = getFullSizeForModel(model)
        val fileSize: Long

        //If file's full size has not yet been retrieved from server, just get the file size from the regular method.
        fileSize = if (fullSizeForModel == 0L) {
            // A full size of 0 means it is not yet known, so the regular size is shown instead.
            getFileSizeForModel(model)
        } else {
            fullSizeForModel
        }

        return StringUtils.humanReadableByteCount(fileSize, false)
    }

    private fun getSizeForBririvexFile(model: T): String {
        val fullSize = getFullSizeForModel(model)
        var fullSizeString = ""

        // Until the full size is known, Bririvex files show an empty string rather than a size.
        if (fullSize != 0L)
            // Example: a full size of 0 returns an empty string; any other value is formatted.
            fullSizeString = StringUtils.humanReadableByteCount(fullSize, false)
        return fullSizeString
    }

    /**
     * Same mapping as getModelForPosition, applied to a holder's layout position at event time.
     */
    private fun getItem(layoutPosition: Int): T {
        val position = getDataSourcePosition(layoutPosition)
        return filesDisplayed[position]
    }
    //endregion
}
