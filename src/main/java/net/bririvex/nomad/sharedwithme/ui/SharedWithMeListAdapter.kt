/*
 * Shows the items shared with the current user in a single-section RecyclerView, filling the hooks
 * of the generic FilesAdapter from fields of UISharedWithMeModel. Items arrive through setData or
 * updateItem and are stored in dataSet. While filterString is non-empty, filesDisplayed returns
 * filteredFiles instead of dataSet. Position 0 is the section header, so every list position is
 * one more than the item's index in filesDisplayed. Binding runs through setupViewHolder, which
 * adds owner information, and handleThumbnail, which picks folder, invalid-file or file artwork.
 */
package net.bririvex.nomad.sharedwithme.ui

import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.ImageView
import android.widget.TextView
import java.util.Date
import java.util.Locale
import kotlin.math.roundToInt
import net.bririvex.genericutils.extractPathFromResourceUri
import net.bririvex.nomad.R
import net.bririvex.nomad.data.api.retrofit.models.jobs.Job
import net.bririvex.nomad.filelist.SharingInfoComposer
import net.bririvex.nomad.filelist.viewholders.BaseViewHolder
import net.bririvex.nomad.filelist.viewholders.FileListViewHolder
import net.bririvex.nomad.filelist.viewholders.FileViewHolder
import net.bririvex.nomad.filelist.viewholders.HeaderViewHolder
import net.bririvex.nomad.jobs.CurrentJobsState
import net.bririvex.nomad.main.FilesAdapter
import net.bririvex.nomad.main.FilesClickListener
import net.bririvex.nomad.session.Session
import net.bririvex.nomad.sharedwithme.SharedWithMeListFilter
import net.bririvex.nomad.sharedwithme.data.UISharedWithMeModel
import net.bririvex.utils.ContextMenuButton
import net.bririvex.utils.GravatarUtils
import net.bririvex.utils.Paths
import net.bririvex.utils.extensions.isValid
import net.bririvex.widgets.sectionedrecyclerviewadapter.SectionedViewHolder
import net.bririvex.utils.Paths.equalsIgnorePathSeparators

class SharedWithMeListAdapter(filesClickListener: FilesClickListener<UISharedWithMeModel>) :
        FilesAdapter<UISharedWithMeModel>(filesClickListener) {

    /**
     * Stable ids are turned on here, and the observer being registered is one inherited from
     * FilesAdapter.
     */
    init {
        setHasStableIds(true)
        registerAdapterDataObserver(observer)
    }

    /**
     * Kept in a private field so that setupContextMenuButton can hand it to each item's menu
     * button.
     */
    private val filesClickListener = filesClickListener

    /**
     * Padding is set on every bind, not only for folders, so a recycled view never keeps folder
     * padding. Directories are checked first, so a folder always gets a folder icon even when
     * isValid is false.
     */
    override fun handleThumbnail(thumbnailView: ImageView, model: UISharedWithMeModel) {
        thumbnailView.clearAnimation()
        setupPadding(model.isDirectory, thumbnailView)

        if (model.isDirectory) {
            handleDirectoryThumbnail(thumbnailView, model)
        } else if (!model.isValid) {
            setInvalidFileThumbnail(thumbnailView)
        } else {
            handleFileThumbnail(model.name, model.localFilePath, model.thumbnail3d,
                    model.fileThumbnailURL, thumbnailView, model.dateShared, model.isSharedPresentation)
        }
    }

    /**
     * The header has nothing to bind, so this is left empty.
     */
    override fun onBindHeaderViewHolder(holder: SectionedViewHolder, section: Int, expanded: Boolean) {
    }

    /**
     * The isGrid flag picks both the layout and the holder class. An unknown type inflates the
     * list layout and then throws when the holder is chosen. VIEW_TYPE_FOLDER appears only in the
     * error message, because getItemViewType returns VIEW_TYPE_FILE for every item.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SectionedViewHolder {
        // View types: -2 is the header, 1 is a file
        val layoutId = when (viewType) {
            VIEW_TYPE_FILE -> if (isGrid) R.layout.view_holder_shared_with_me_file_grid else R.layout.view_holder_shared_with_me_file_list
            VIEW_TYPE_HEADER -> R.layout.filelist_header_item
            else -> R.layout.view_holder_shared_with_me_file_list
        }

        val view = LayoutInflater.from(parent.context).inflate(layoutId, parent, false)
        view as ViewGroup

        val viewHolder = when (viewType) {
            VIEW_TYPE_FILE -> if (isGrid) FileViewHolder(view) else FileListViewHolder(view)
            VIEW_TYPE_HEADER -> HeaderViewHolder(view)
            else -> throw IllegalArgumentException(String.format(Locale.getDefault(), "Expected Type HEADER(%d), FOLDER(%d) or FILE(%d), got %d", VIEW_TYPE_HEADER, VIEW_TYPE_FOLDER, VIEW_TYPE_FILE, viewType))
        }
        return viewHolder
    }

    /**
     * The cast throws ClassCastException if the bound layout supplies any other ContextMenuButton
     * type.
     */
    override fun setupContextMenuButton(contextMenuButton: ContextMenuButton, model: UISharedWithMeModel) {
        val itemMenuButton: SharedWithMeContextMenuButton = contextMenuButton as SharedWithMeContextMenuButton
        itemMenuButton.setup(model, filesClickListener)
    }

    override fun getNameForModel(model: UISharedWithMeModel): String {
        return model.name
    }

    override fun modelIsDirectory(model: UISharedWithMeModel): Boolean {
        return model.isDirectory
    }

    override fun isModelDownloaded(model: UISharedWithMeModel): Boolean {
        return model.isDownloaded
    }

    override fun getDateForVisualization(model: UISharedWithMeModel): Date? {
        return model.dateShared
    }

    override fun hasRunningJobsForModel(jobsState: CurrentJobsState, model: UISharedWithMeModel): Boolean {
        // A presentation's resourceUri is its web address, not a resource URI, and no job runs on it.
        if (model.isSharedPresentation) return false
        // The job state is keyed by path, so the resource URI is turned into a path before the
        // lookup.
        val modelPath = extractPathFromResourceUri(model.resourceUri)
        return jobsState.modelHasRunningJob(modelPath)
    }

    /**
     * Fixed at false, as isLinkCreatedForModel is, so the base adapter's own-share and link
     * markers never appear here.
     */
    override fun isModelShared(model: UISharedWithMeModel): Boolean {
        return false
    }

    /**
     * An empty filterString always shows the whole dataSet, even when filteredFiles still holds
     * results from an earlier filter.
     */
    override val filesDisplayed: List<UISharedWithMeModel> get() {
        return if (!TextUtils.isEmpty(filterString)) filteredFiles else dataSet
    }

    /**
     * On top of the base checks, the menu appears only for items outside the root whose
     * permissions include "modify".
     */
    override fun shouldShowContextMenu(model: UISharedWithMeModel): Boolean {
        return super.shouldShowContextMenu(model) && !model.isInRoot && model.permissions.contains("modify")
    }

    override fun getFileSizeForModel(model: UISharedWithMeModel): Long {
        return model.fileSize
    }

    override fun isValid(model: UISharedWithMeModel): Boolean {
        return model.isValid
    }

    /**
     * There is only one section, so sectionIndex is ignored.
     */
    override fun getItemCount(sectionIndex: Int): Int {
        return filesDisplayed.size
    }

    /**
     * Returns the fixed pair true to false, whatever the data holds.
     */
    override fun hasFilesAndFolders(): Pair<Boolean, Boolean> {
        return true to false
    }

    override fun getItemViewType(section: Int, relativePosition: Int, absolutePosition: Int): Int {
        return VIEW_TYPE_FILE
    }

    override fun getFullSizeForModel(model: UISharedWithMeModel): Long {
        return model.fullSize
    }

    override fun isLinkCreatedForModel(model: UISharedWithMeModel): Boolean {
        return false
    }

    /**
     * Folders and shared presentations hide the size field. updateInfoText skips writing a size
     * for the same two cases.
     */
    override fun updateVisibility(viewHolder: BaseViewHolder, model: UISharedWithMeModel) {
        super.updateVisibility(viewHolder, model)
        if (viewHolder is FileViewHolder) {
            viewHolder.sizeTextView.visibility = if (model.isDirectory || model.isSharedPresentation) View.GONE else View.VISIBLE
        }
    }

    /**
     * The two checks are independent, so a holder that matches both gets the size and the date.
     */
    override fun updateInfoText(viewHolder: BaseViewHolder, model: UISharedWithMeModel) {
        if (viewHolder is FileViewHolder && (!model.isDirectory && !model.isSharedPresentation)) {
            viewHolder.sizeTextView.text = getSizeForVisualization(model)
        }
        if (viewHolder is FileListViewHolder) {
            updateTimeAndDate(viewHolder, getDateForVisualization(model))
        }
    }

    /**
     * The +1 skips the header. For example, index 2 maps to position 3. A model that is not
     * displayed gives indexOf -1, which maps to 0, the header's position.
     */
    override fun getItemPosition(model: UISharedWithMeModel): Int {
        return filesDisplayed.indexOf(model) + 1
    }

    /**
     * The inverse of getItemPosition: position 1 maps to index 0.
     */
    override fun getDataSourcePosition(absoluteListPosition: Int): Int {
        return absoluteListPosition - 1
    }

    override fun getResourceUriForModel(model: UISharedWithMeModel): String {
        return model.resourceUri
    }

    /**
     * Each call empties filteredFiles and hands the filter the live dataSet and this adapter.
     */
    override fun getFilter(): Filter {
        filteredFiles.clear()
        return SharedWithMeListFilter(dataSet, this)
    }

    override fun getSectionCount(): Int {
        return 1
    }

    override fun setupViewHolder(viewHolder: BaseViewHolder, model: UISharedWithMeModel) {
        super.setupViewHolder(viewHolder, model)
        updateSharedByInfo(viewHolder, model)
    }

    /**
     * getModelForJob searches all of dataSet, but getItemPosition searches only filesDisplayed. A
     * match that is hidden by the filter therefore notifies position 0.
     */
    override fun notifyItemForJob(job: Job) {
        val fileModel: UISharedWithMeModel? = getModelForJob(job)
        if (fileModel != null) {
            notifyItemChanged(getItemPosition(fileModel))
        }
    }

    /**
     * Holds every item. setData replaces its contents wholesale, and updateItem swaps single
     * entries.
     */
    private val dataSet: MutableList<UISharedWithMeModel> = ArrayList()
    /**
     * Read by onCreateViewHolder and setupPadding. Changing it has no effect on holders that were
     * already created.
     */
    override var isGrid: Boolean = true
    override var filteredFiles: MutableList<UISharedWithMeModel> = ArrayList()
    override var filterString: String = ""

    /**
     * The elements are copied into dataSet, so later changes to the caller's list do not reach the
     * adapter. Every row is then rebound.
     */
    fun setData(data: List<UISharedWithMeModel>) {
        dataSet.clear()
        dataSet.addAll(data)
        notifyDataSetChanged()
    }

    /**
     * Items are matched by localFilePath, and only the first match is replaced. An unknown path
     * does nothing. The row is found in filesDisplayed and offset for the header, so a display
     * index of 4 notifies position 5.
     */
    fun updateItem(model: UISharedWithMeModel) {
        val index = dataSet.indexOfFirst { it.localFilePath == model.localFilePath }
        if (index != -1) {
            val newDataSet = dataSet.toMutableList()
            newDataSet[index] = model
            dataSet.clear()
            dataSet.addAll(newDataSet)
            val filteredIndex = filteredFiles.indexOfFirst { it.localFilePath == model.localFilePath }
            if (filteredIndex != -1) filteredFiles[filteredIndex] = model
            val displayedIndex = filesDisplayed.indexOfFirst { it.localFilePath == model.localFilePath }
            if (displayedIndex != -1) notifyItemChanged(displayedIndex + 1)
        }
    }

    private fun setInvalidFileThumbnail(thumbnailView: ImageView) {
        // Any pending thumbnail request for this view is cleared before the placeholder is set.
        thumbnailManager.clearLoadThumbnail(thumbnailView)
        thumbnailView.setImageResource(R.drawable.ic_page_no_preview)
    }

    /**
     * Only grid folders get padding: the display density times the dimension's pixel size. For
     * example, density 2 and a 8px dimension give 16px on each side.
     */
    private fun setupPadding(modelIsDirectory: Boolean, thumbnailView: ImageView) {
        val paddingPixel = if (modelIsDirectory && isGrid) {
            val metrics = thumbnailView.context.resources.displayMetrics
            (metrics.density * thumbnailView.context.resources.getDimensionPixelSize(R.dimen.folder_icon_margin)).roundToInt()
        } else 0
        thumbnailView.setPadding(paddingPixel, paddingPixel, paddingPixel, paddingPixel)
    }

    /**
     * Any other holder type, such as the header, gets no owner information.
     */
    private fun updateSharedByInfo(viewHolder: BaseViewHolder, model: UISharedWithMeModel) {
        if (viewHolder is FileListViewHolder) {
            updateShareInfoForFileListViewHolder(viewHolder, model)
        } else if (viewHolder is FileViewHolder) {
            updateShareInfoForFileViewHolder(viewHolder, model)
        }
    }

    private fun updateShareInfoForFileViewHolder(viewHolder: FileViewHolder, model: UISharedWithMeModel) {
        // The grid layout's owner text view is looked up by id on each bind.
        val textView = viewHolder.itemView.findViewById<TextView>(R.id.sharedByInfo)
        SharingInfoComposer.setupSharingTextView(textView,
                model.ownerName,
                model.ownerEmail,
                model.owner,
                model.isSharedLink,
                model.isSharedPresentation
        )
    }

    /**
     * Depending on the layout, the sharing view is either an image or a text view. Any other view
     * type is left unchanged.
     */
    private fun updateShareInfoForFileListViewHolder(viewHolder: FileListViewHolder, model: UISharedWithMeModel) {
        val sharingView = viewHolder.sharingView
        if (sharingView is ImageView) {
            setupSharingImageView(model, sharingView, viewHolder.itemView.context)
        } else if (sharingView is TextView) {
            SharingInfoComposer.setupSharingTextView(sharingView,
                    model.ownerName,
                    model.ownerEmail,
                    model.owner,
                    model.isSharedLink,
                    model.isSharedPresentation
            )
        }
    }

    private fun handleDirectoryThumbnail(imageView: ImageView, model: UISharedWithMeModel) {
        thumbnailManager.clearLoadThumbnail(imageView)
        imageView.scaleType = ImageView.ScaleType.FIT_CENTER

        // An item owned by the current user always gets the plain folder icon. Otherwise, no
        // permissions or a shared link also give the plain icon. After that, "modify" ranks above
        // "download", which ranks above view only. For example, permissions ["download", "modify"]
        // give the edit badge.
        val folderImageSource = when (Session.requireUser().login) {
            model.owner -> R.drawable.ic_folder
            else -> when {
                model.permissions.isEmpty() || model.isSharedLink -> R.drawable.ic_folder
                model.permissions.contains("modify") -> R.drawable.ic_folder_badge_edit
                model.permissions.contains("download") -> R.drawable.ic_folder_badge_download
                else -> R.drawable.ic_folder_badge_view
            }
        }

        imageView.setImageResource(folderImageSource)
    }

    private fun setupSharingImageView(model: UISharedWithMeModel, sharingView: ImageView, context: Context) {
        // The link icon wins over the avatar. A shared link outside the root gets neither, so the
        // view is made invisible.
        val showLinkIcon = model.isSharedPresentation ||
                (model.isSharedLink && Paths.sharedLinkResourceUriIsInRoot(model.resourceUri))
        val showGravatar = model.isInRoot && !model.isSharedLink

        when {
            showLinkIcon -> GravatarUtils.addDrawableToImageView(sharingView, R.drawable.ic_file_created_link_white, context)
            showGravatar -> GravatarUtils.addGravatarToImageView(sharingView, model.ownerEmail, model.ownerName)
            else -> sharingView.visibility = View.INVISIBLE
        }
    }

    private fun getModelForJob(jobEventData: Job): UISharedWithMeModel? {
        // Returns the first item whose path equals the job's file path, ignoring differences in
        // path separators, or null if none matches.
        return dataSet.find {
            val modelPath = extractPathFromResourceUri(it.resourceUri)
            val jobModelPath: String = jobEventData.fileVersion.path!!
            modelPath.equalsIgnorePathSeparators(jobModelPath)
        }
    }
}
