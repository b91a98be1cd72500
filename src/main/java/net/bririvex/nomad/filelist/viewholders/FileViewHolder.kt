/*
 * Extends the shared row views with the file size text view.
 */
package net.bririvex.nomad.filelist.viewholders

import android.view.ViewGroup
import android.widget.TextView
import net.bririvex.nomad.R

open class FileViewHolder(root: ViewGroup) : BaseViewHolder(root) {
    val sizeTextView: TextView = root.findViewById(R.id.fileSizeTextView)
}
