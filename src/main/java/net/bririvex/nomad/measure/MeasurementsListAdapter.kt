/*
 * Feeds a RecyclerView with the presenter's sorted entries for the current folder, using one
 * layout for folders and another for measurement files. The list is fetched from the presenter on
 * every read, so the item count, view types and binding all follow its latest answer. Binding sets
 * the shown name, a click callback that receives the entry's path, the context menu actions and a
 * thumbnail. For a file, the thumbnail is a JPEG beside it loaded through Picasso, or a
 * placeholder when that JPEG is missing.
 */
package net.bririvex.nomad.measure

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.squareup.picasso.MemoryPolicy
import com.squareup.picasso.Picasso
import java.io.File
import net.bririvex.nomad.R
import net.bririvex.nomad.measure.MeasurementsListAdapter.MyViewHolder

class MeasurementsListAdapter(
        private val onItemClickAction: (filePath: String) -> Unit,
        private val presenter: MeasureEntryContract.Presenter) : RecyclerView.Adapter<MyViewHolder>() {

    class MyViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
        val measurementName: TextView = view.findViewById(R.id.textViewFileName)
        val thumbnailView: ImageView = view.findViewById(R.id.icon)
        val contextMenuButton : MeasureContextMenuButton = view.findViewById(R.id.file_options_button)
    }

    /**
     * Computed on each access with no local copy, so a position stays valid only while the
     * presenter's list keeps the same entries.
     */
    private val files: List<File>
        get() {
            return presenter.getSortedFilesInCurrentFolder()
        }

    override fun getItemViewType(position: Int): Int {
        return if (files[position].isDirectory) VIEW_TYPE_FOLDER else VIEW_TYPE_FILE
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val resId = if (viewType == VIEW_TYPE_FOLDER) R.layout.measure_folder_item_list else R.layout.measure_file_item_list
        val view = LayoutInflater.from(parent.context)
                .inflate(resId, parent, false)
        return MyViewHolder(view)
    }

    override fun getItemCount() = files.size

    override fun onBindViewHolder(myViewHolder: MyViewHolder, position: Int) {
        val file = files[position]
        // Folders get no PDF export action, so the menu button receives null for them.
        val exportToPdfAction = if(getItemViewType(position) == VIEW_TYPE_FILE) presenter::onExportToPdfClicked else null

        // Only a trailing .json is removed, so m1.json shows as m1 while folder names stay
        // unchanged.
        myViewHolder.measurementName.text = file.name.removeSuffix(".json")
        myViewHolder.view.setOnClickListener { onItemClickAction(file.path) }
        myViewHolder.contextMenuButton.setup(file, position, presenter::onDeleteFileClicked, presenter::onSubmitJobClicked, exportToPdfAction)
        setupThumbnailView(file, myViewHolder)
    }

    private fun setupThumbnailView(file: File, viewHolder: MyViewHolder) {
        if (file.isDirectory) {
            viewHolder.thumbnailView.setImageResource(R.drawable.ic_folder)
        }
        else {
            setupThumbnailForHolder(viewHolder, file)
        }
    }

    private fun setupThumbnailForHolder(viewHolder: MyViewHolder, file: File) {
        // Looks for a JPEG with the same base name in the same folder, so /data/m1.json maps to
        // /data/m1.jpg.
        val path = file.parent + "/" + file.nameWithoutExtension + ".jpg"
        val picasso = Picasso.get()
        if (File(path).exists()) {
            // The memory cache is neither read nor written, so a thumbnail rewritten on disk is
            // decoded again on each bind.
            picasso.load("file:$path")
                    .transform(CropSquareTransformation())
                    .placeholder(R.drawable.ic_placeholder_file)
                    .memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
                    .into(viewHolder.thumbnailView)
        }
        else {
            picasso.load(R.drawable.ic_placeholder_file).into(viewHolder.thumbnailView)
        }
    }

    companion object {
        private const val VIEW_TYPE_FOLDER = 0
        private const val VIEW_TYPE_FILE = 1
    }

}
