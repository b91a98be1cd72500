/*
 * List row holder that adds a file path label to the shared BaseViewHolder views.
 */
package net.bririvex.nomad.shared.ui.viewholders

import android.view.View
import android.widget.TextView

import net.bririvex.nomad.R

class ListViewHolder(view: View) : BaseViewHolder(view) {
  val filePathTextView: TextView = view.findViewById(R.id.filePathTextView)
}
