/*
 * Binds a list of download progress entries to rows that show a name, a status line and a progress
 * bar. Within this class the list is changed only by the synchronized methods. They append an
 * entry, replace one by fId, re-key entries from a temporary id to a new one, or move a finished
 * entry to the end. All of these except the move call notifyDataSetChanged, which rebinds every
 * row. onBindViewHolder then chooses each row's look from the entry's status.
 */
package net.bririvex.widget.dialog.download

import android.animation.ObjectAnimator
import android.content.Context
import android.text.format.Formatter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.widget.ProgressBar
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import java.util.Collections

import net.bririvex.nomad.R
import net.bririvex.utils.NomadLogger

import bririvex.net.filedownloader.DownloadProgress
import bririvex.net.filedownloader.DownloadStatus

class DownloadsRecyclerViewAdapter(val context: Context,
                                   private val objects: MutableList<DownloadProgress>)
    : RecyclerView.Adapter<DownloadsRecyclerViewAdapter.DownloadsListViewHolder>() {

    override fun getItemCount(): Int {
        return objects.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DownloadsListViewHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.download_list_item, parent, false)
        return DownloadsListViewHolder(itemView)
    }

    override fun onBindViewHolder(downloadItemView: DownloadsListViewHolder, position: Int) {
        val progress = objects[position]
        downloadItemView.downloadName.text = progress.fDownloadName

        // Failed, successful and pending entries hide the bar and show a fixed message. Pending
        // also resets the bar to 0, so a reused row does not keep a fill from earlier.
        when (progress.fDownloadStatus) {
            DownloadStatus.FAILED -> {
                downloadItemView.progressBar.visibility = View.INVISIBLE
                downloadItemView.downloadStatus.setText(R.string.downloads_dialog_download_failed)
            }
            DownloadStatus.SUCCESSFUL -> {
                downloadItemView.progressBar.visibility = View.INVISIBLE
                downloadItemView.downloadStatus.setText(R.string.downloads_dialog_download_finished)
            }
            DownloadStatus.PENDING -> {
                downloadItemView.progressBar.progress = 0
                downloadItemView.progressBar.visibility = View.INVISIBLE
                downloadItemView.downloadStatus.setText(R.string.downloads_dialog_download_pending)
            }
            else -> {
                // Any other status is treated as in progress. The text shows the downloaded and
                // total sizes as formatted by Formatter.
                val downloadProgressString = String.format(context.resources.getString(R.string.downloads_dialog_progress),
                        Formatter.formatFileSize(context, progress.fBytesDownloaded),
                        Formatter.formatFileSize(context, progress.fBytesTotal))
                downloadItemView.downloadStatus.text = downloadProgressString

                // A reused row may have had its bar hidden by one of the cases above.
                if (downloadItemView.progressBar.visibility != View.VISIBLE)
                    downloadItemView.progressBar.visibility = View.VISIBLE

                // Animates the bar's "progress" property from its current value to the entry's
                // progress over 100 ms, slowing toward the end, so each rebind eases the bar
                // forward.
                val progressAnimator = ObjectAnimator.ofInt(downloadItemView.progressBar, "progress", progress.progress)
                progressAnimator.duration = 100
                progressAnimator.interpolator = DecelerateInterpolator()
                progressAnimator.start()
            }
        }
    }

    @Synchronized
    fun addItemToBottom(item: DownloadProgress) {
        objects.add(item)
        notifyDataSetChanged()
    }

    @Synchronized
    fun refreshItem(item: DownloadProgress) {
        NomadLogger.logDebug("ADAPTER", "in refreshItem, progress is: $item")
        // Replaces only the first entry with the same fId. An unknown id leaves the list
        // unchanged, but the rows are still rebound.
        if (objects.isNotEmpty()) {
            val index = objects.indexOfFirst { it.fId == item.fId }
            if (index != -1) {
                objects[index] = item
            }
        }
        notifyDataSetChanged()
    }

    @Synchronized
    fun swapID(tempID: Long, newId: Long) {
        NomadLogger.logDebug("ADAPTER", "tempID $tempID, newID $newId")
        // Every entry that still carries tempID is swapped for a copy built from it with newId.
        // The entry is rebuilt rather than changed in place.
        objects.forEachIndexed { index, dp ->

            if (dp.fId == tempID) {
                val newDProgress = DownloadProgress.Builder.fromExisting(dp).withId(newId).build()
                objects[index] = newDProgress
            }
        }
        notifyDataSetChanged()
    }

    @Synchronized
    fun moveToBottom(finishedId: Long) {
        if (objects.isEmpty()) {
            return
        }

        val progress = objects.firstOrNull { it.fId == finishedId }
        val index = objects.indexOf(progress)
        if (index != -1) {
            // Rotating the tail from index by -1 moves the entry to the end and shifts the rest
            // up: [A, B, C, D] with B finished becomes [A, C, D, B]. When no entry matches,
            // progress is null, indexOf gives -1 and nothing moves.
            Collections.rotate(objects.subList(index, objects.size), -1)
        }
    }

    /**
     * Finds its three child views once, when the holder is created, so binding reuses them.
     */
    class DownloadsListViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val downloadName: TextView = itemView.findViewById(R.id.download_name)
        val progressBar: ProgressBar = itemView.findViewById(R.id.download_progress)
        val downloadStatus: TextView = itemView.findViewById(R.id.download_status)
    }
}
