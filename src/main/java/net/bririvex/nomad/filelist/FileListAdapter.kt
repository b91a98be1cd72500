/*
 * Shows the current folder's files in a sectioned RecyclerView adapter. In grid mode it shows up
 * to two sections, folders then files, each with a header row. In list mode it shows a single
 * section. Every count, view type and position is recomputed from filesDisplayed on each call.
 * That property is the filtered list while filterString is non-empty, and otherwise a fresh
 * repository query on currentFolder. The per-model hooks required by FilesAdapter read FileInfo
 * fields, its sharing info, FileManager or the jobs state. Turning an item into an adapter
 * position means adding one header row, or two when both sections are present.
 */
package net.bririvex.nomad.filelist

import android.text.TextUtils
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.Filter
import android.widget.ImageView
import androidx.annotation.LayoutRes
import java.util.Date
import java.util.Locale
import kotlin.Pair
import net.bririvex.genericutils.extractPathFromResourceUri
import net.bririvex.nomad.R
import net.bririvex.nomad.data.FileInfo
import net.bririvex.nomad.data.FileManager
import net.bririvex.nomad.data.Repository
import net.bririvex.nomad.data.api.retrofit.models.jobs.Job
import net.bririvex.nomad.filelist.viewholders.BaseViewHolder
import net.bririvex.nomad.filelist.viewholders.FileListViewHolder
import net.bririvex.nomad.filelist.viewholders.FileViewHolder
import net.bririvex.nomad.filelist.viewholders.FolderListViewHolder
import net.bririvex.nomad.filelist.viewholders.FolderViewHolder
import net.bririvex.nomad.filelist.viewholders.HeaderViewHolder
import net.bririvex.nomad.jobs.CurrentJobsState
import net.bririvex.nomad.main.FilesAdapter
import net.bririvex.nomad.main.FilesClickListener
import net.bririvex.utils.ContextMenuButton
import net.bririvex.utils.FileInfoExtensions
import net.bririvex.utils.FileInfoExtensions.canDelete
import net.bririvex.utils.FileInfoExtensions.canDownload
import net.bririvex.utils.FileInfoExtensions.canGenerate3dModel
import net.bririvex.utils.FileInfoExtensions.canProcessPdf
import net.bririvex.utils.FileInfoExtensions.canShare
import net.bririvex.utils.FileInfoExtensions.canShareLink
import net.bririvex.utils.FileInfoExtensions.canStartPhotogrammetryJob
import net.bririvex.utils.FileInfoExtensions.isValid
import net.bririvex.widgets.sectionedrecyclerviewadapter.SectionedViewHolder
import rx.Observable

/**
 * currentFolder is the key passed to repository.getAllFiles. setCurrentFolder can change it, so
 * later reads of filesDisplayed follow the new folder.
 */
class FileListAdapter(private val repository: Repository,
                      private var currentFolder: String,
                      private val filesClickListener: FilesClickListener<FileInfo>) :
    FilesAdapter<FileInfo>(filesClickListener) {
    init {
        // Stable ids are enabled before the inherited observer is registered, so both are in place
        // before any data is bound.
        setHasStableIds(true)

        registerAdapterDataObserver(observer)
    }

    override var isGrid: Boolean = true

    /**
     * Used only while filterString is non-empty. getFilter clears it before building a new filter.
     */
    override var filteredFiles: MutableList<FileInfo> = ArrayList()
    override var filterString: String = ""

    /**
     * Only the query key changes here and nothing is notified. The displayed list changes the next
     * time filesDisplayed is read.
     */
    fun setCurrentFolder(folder: String) {
        this.currentFolder = folder
    }

    // View types: -2 = header, 1 = file, 2 = folder
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SectionedViewHolder {
        // An unknown view type still gets a layout so inflation can run, but the holder switch
        // below then throws for it.
        @LayoutRes val layout = when (viewType) {
            VIEW_TYPE_HEADER -> R.layout.filelist_header_item
            VIEW_TYPE_FILE -> if (isGrid) R.layout.filelist_file_item_grid else R.layout.filelist_file_item_list
            VIEW_TYPE_FOLDER -> if (isGrid) R.layout.filelist_folder_item_grid else R.layout.filelist_folder_item_list
            else -> R.layout.filelist_file_item_list
        }
        // attachToRoot is false because RecyclerView attaches the item view itself.
        val view = LayoutInflater.from(parent.context).inflate(layout, parent, false) as ViewGroup
        return when (viewType) {
            VIEW_TYPE_HEADER -> HeaderViewHolder(view)
            VIEW_TYPE_FILE -> if (isGrid) FileViewHolder(view) else FileListViewHolder(view)
            VIEW_TYPE_FOLDER -> if (isGrid) FolderViewHolder(view) else FolderListViewHolder(view)

            else -> throw IllegalArgumentException(String.format(Locale.getDefault(),
                "Expected Type HEADER(%d), FOLDER(%d) or FILE(%d), got %d",
                VIEW_TYPE_HEADER,
                VIEW_TYPE_FOLDER,
                VIEW_TYPE_FILE, viewType))
        }
    }

    /**
     * The filter works on a fresh snapshot of the current folder and is given this adapter.
     */
    override fun getFilter(): Filter {
        filteredFiles.clear()
        return FileListFilter(repository.getAllFiles(currentFolder, true),
            this)
    }

    /**
     * With no filter text, every read queries the repository again, so each count or view-type
     * call sees the current folder contents.
     */
    override val filesDisplayed: MutableList<FileInfo>
        get() = if (!TextUtils.isEmpty(filterString)) filteredFiles else repository.getAllFiles(currentFolder, true)

    override fun handleThumbnail(thumbnailView: ImageView, model: FileInfo) {
        // Clearing any running animation matters because recycled views can still carry one from
        // their previous item.
        thumbnailView.clearAnimation()

        // Directories get a static folder icon, invalid files get a no-preview placeholder, and
        // valid files are loaded with serverModDate passed along.
        if (model.isDirectory) {
            handleDirectoryThumbnail(model, thumbnailView)
        } else if (!model.isValid()) {
            // The pending load is cancelled first, so an earlier request for this recycled view
            // cannot replace the placeholder.
            thumbnailManager.clearLoadThumbnail(thumbnailView)
            thumbnailView.setImageResource(R.drawable.ic_page_no_preview)
        } else {
            handleFileThumbnail(model.name,
                model.localFilePath,
                model.thumbnail3d,
                model.fileThumbnailURL,
                thumbnailView,
                model.serverModDate)
        }
    }

    override fun getFileSizeForModel(model: FileInfo): Long {
        return model.fileSize
    }

    override fun getFullSizeForModel(model: FileInfo): Long {
        return model.fullSize
    }

    override fun modelIsDirectory(model: FileInfo): Boolean {
        return model.isDirectory
    }

    override fun isLinkCreatedForModel(model: FileInfo): Boolean {
        val sharingInfo = model.sharingInfo
        // A null sharingInfo, or one without a link, counts as no link.
        return sharingInfo?.link != null
    }

    override fun isModelShared(model: FileInfo): Boolean {
        val sharingInfo = model.sharingInfo
        // A null sharingInfo counts as not shared.
        return sharingInfo?.isShared ?: false
    }

    override fun isModelDownloaded(model: FileInfo): Boolean {
        return FileManager.getInstance().isFileLocal(model)
    }

    override fun getDateForVisualization(model: FileInfo): Date {
        return model.lastModDate
    }

    /**
     * Any other ContextMenuButton subtype fails this cast with ClassCastException.
     */
    override fun setupContextMenuButton(contextMenuButton: ContextMenuButton, model: FileInfo) {
        (contextMenuButton as FileListContextMenuButton).setup(model, filesClickListener)
    }

    override fun getNameForModel(model: FileInfo): String {
        return model.name
    }

    override fun hasRunningJobsForModel(jobsState: CurrentJobsState,
                                        model: FileInfo): Boolean {
        // Running jobs are keyed by the path taken from the resource URI, not by the URI itself.
        val path = extractPathFromResourceUri(model.resourceUri)
        return jobsState.modelHasRunningJob(path)
    }

    override fun isValid(model: FileInfo): Boolean {
        return model.isValid()
    }

    /**
     * Converts an adapter position into an index in filesDisplayed by removing header rows. With
     * one header, it subtracts 1. With both sections, the example is 3 folders and 2 files:
     * positions 1 to 3 give indices 0 to 2. Position 5 gives 5-1=4, which is not below 3, so the
     * result is 5-2=3.
     */
    override fun getDataSourcePosition(absoluteListPosition: Int): Int {
        val foldersSectionItemCount = getItemCount(0)
        val filesSectionItemCount = getItemCount(1)

        return if (foldersSectionItemCount == 0 || filesSectionItemCount == 0) {
            absoluteListPosition - 1
        } else {
            // Folders Section
            if (absoluteListPosition - 1 < foldersSectionItemCount) {
                absoluteListPosition - 1
            } else {
                // Files section: skip both headers
                absoluteListPosition - 2
            }
        }
    }

    override fun hasFilesAndFolders(): Pair<Boolean, Boolean> {
        val filesDisplayed = filesDisplayed
        // The displayed list is scanned twice, once for each kind.
        val hasFiles = filesDisplayed.any { file -> !modelIsDirectory(file) }
        val hasFolders = filesDisplayed.any { file -> modelIsDirectory(file) }
        return hasFiles to hasFolders
    }

    override fun onBindHeaderViewHolder(holder: SectionedViewHolder,
                                        section: Int,
                                        expanded: Boolean) {
        // List mode has a single section, so header text is not bound there.
        if (!isGrid) {
            return
        }

        val (hasFiles, hasFolders) = hasFilesAndFolders()
        val resources = holder.itemView.context.resources
        val headerViewHolder = holder as HeaderViewHolder
        // With both kinds present, section 0 is titled folders and section 1 files. With only one
        // kind, its single section takes that kind's title. An empty list gets an empty title.
        val text: CharSequence = if (hasFiles && hasFolders) {
            when (section) {
                0 -> resources.getString(R.string.filelist_folders_header)
                1 -> resources.getString(R.string.filelist_files_header)
                else -> ""
            }
        } else {
            if (hasFiles) {
                resources.getString(R.string.filelist_files_header)
            } else if (hasFolders) {
                resources.getString(R.string.filelist_folders_header)
            } else {
                ""
            }
        }

        headerViewHolder.titleTextView.text = text
    }

    override fun getSectionCount(): Int
        {
            // List mode always reports one section, even when empty. Grid mode reports 0, 1 or 2.
            if (!isGrid) {
                return 1
            }

            val (hasFiles, hasFolders) = hasFilesAndFolders()
            return (if (hasFiles) 1 else 0) + if (hasFolders) 1 else 0
        }

    override fun getItemViewType(section: Int,
                                 relativePosition: Int,
                                 absolutePosition: Int): Int {
        return if (!isGrid) {
            getItemViewTypeForList(relativePosition)
        } else {
            // Section 0 holds folders only when folders exist. With files only, section 0 is the
            // files section.
            if (section == 0 && hasFilesAndFolders().second) {
                VIEW_TYPE_FOLDER
            } else {
                VIEW_TYPE_FILE
            }
        }
    }

    /**
     * In list mode every section index returns the full size.
     */
    override fun getItemCount(sectionIndex: Int): Int {
        val filesDisplayed = filesDisplayed
        var itemCount = filesDisplayed.size
        if (!isGrid) {
            return itemCount
        }

        val foldersCount = getFoldersCount(filesDisplayed)
        val (hasFiles, hasFolders) = hasFilesAndFolders()

        // With both kinds present, section 0 gets the folder count and every other index gets the
        // rest. For example, 3 folders and 5 files give 3 and 5. With only one kind, its section
        // gets the whole list.
        if (hasFiles && hasFolders) {
            itemCount = when (sectionIndex) {
                0 -> foldersCount
                else -> itemCount - foldersCount
            }
        } else if (!hasFiles && !hasFolders) {
            itemCount = 0
        }

        return itemCount
    }

    override fun updateInfoText(viewHolder: BaseViewHolder, model: FileInfo) {
        // Only files get size text, and only list holders also show time and date.
        if (viewHolder is FileViewHolder && !model.isDirectory) {
            viewHolder.sizeTextView.text = getSizeForVisualization(model)
            if (viewHolder is FileListViewHolder) {
                updateTimeAndDate(viewHolder, getDateForVisualization(model))
            }
        }
    }

    /**
     * Maps a model to its adapter position. A grid file adds 2 when folders exist, otherwise 1, so
     * with 3 folders the file at index 4 lands at 6. Every other case adds 1. A model that is not
     * displayed gives indexOf -1, which becomes 0 in list mode.
     */
    override fun getItemPosition(model: FileInfo): Int {
        val modelPosition = filesDisplayed.indexOf(model)

        return if (isGrid && !modelIsDirectory(model)) {
            getFileGridPosition(modelPosition)
        } else {
            modelPosition + 1
        }
    }

    override fun getResourceUriForModel(model: FileInfo): String {
        return model.resourceUri
    }

    override fun notifyItemForJob(jobEventData: Job) {
        // The job is resolved to its FileInfo first, and then only that row is rebinds.
        notifyItemChanged(getItemPosition(getFileInfoForJob(jobEventData)))
    }

    /**
     * The menu is shown only when the base class allows it and at least one action is available
     * for the model.
     */
    protected override fun shouldShowContextMenu(model: FileInfo): Boolean {
        return (super.shouldShowContextMenu(model) &&
            (model.canGenerate3dModel() ||
                model.canStartPhotogrammetryJob() ||
                model.canDelete() ||
                model.canShareLink() ||
                model.canShare() ||
                model.canDownload() ||
                model.canProcessPdf() ||
                model.canGenerate3dModel()))
    }

    private fun getItemViewTypeForList(relativePosition: Int): Int {
        // In list mode, the first foldersCount rows are treated as folders and the rest as files.
        val foldersCount = getFoldersCount(filesDisplayed)
        return if (relativePosition < foldersCount) VIEW_TYPE_FOLDER else VIEW_TYPE_FILE
    }

    private fun handleDirectoryThumbnail(model: FileInfo, imageView: ImageView) {
        thumbnailManager.clearLoadThumbnail(imageView)
        val flags = model.flags
        // A mounted folder gets the edit-badge icon, and null flags fall back to the plain folder
        // icon.
        val resId = if (flags != null && flags.isMounted) {
            R.drawable.ic_folder_badge_edit
        } else {
            R.drawable.ic_folder
        }

        imageView.setImageResource(resId)
    }

    /**
     * Matches storageType + "/" + storagePrefix against providerAndPath, synchronously on the
     * calling thread. single() throws when no file matches or when more than one does.
     */
    private fun getFileInfoForJob(jobEventData: Job): FileInfo {
        return Observable.from(repository.getAllFiles(currentFolder))
            .filter { fileInfo ->
                TextUtils.equals(fileInfo.storageType + "/" + fileInfo.storagePrefix,
                    jobEventData.providerAndPath)
            }
            .toBlocking()
            .single()
    }

    /**
     * The argument is an index in filesDisplayed. It is offset past the files header and, when
     * folders exist, the folders header as well.
     */
    private fun getFileGridPosition(absoluteListPosition: Int): Int {
        val filesDisplayed = filesDisplayed
        val hasFolders = getFoldersCount(filesDisplayed) != 0
        return absoluteListPosition + if (hasFolders) 2 else 1
    }
}
