/*
 * Adds a file row's date and time text views to the size and shared row views.
 */
package net.bririvex.nomad.filelist.viewholders

import android.view.ViewGroup
import android.widget.TextView
import net.bririvex.nomad.R

class FileListViewHolder(root: ViewGroup) : FileViewHolder(root) {
    val dateTextView = root.findViewById<TextView>(R.id.fileDate)
    val timeTextView = root.findViewById<TextView>(R.id.fileTime)
}
