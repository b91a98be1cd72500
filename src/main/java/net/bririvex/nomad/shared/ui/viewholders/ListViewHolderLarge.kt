/*
 * Large list row holder that, on top of the BaseViewHolder views, looks up a path label, a
 * shared-info container and a last-shared date label. Each lookup runs once, when the holder is
 * constructed.
 */
package net.bririvex.nomad.shared.ui.viewholders

import android.view.View
import android.widget.TextView

import net.bririvex.nomad.R
import net.bririvex.widget.SharedInfoContainer

class ListViewHolderLarge(view: View) : BaseViewHolder(view) {

  val filePathTextView: TextView = view.findViewById(R.id.filePathTextView)
  val sharedInfoContainer: SharedInfoContainer = view.findViewById(R.id.sharedInfoContainer)
  val dateLastShared: TextView = view.findViewById(R.id.dateLastShared)
}
