/*
 * Grid tile holder that adds a file size label to the shared BaseViewHolder views.
 */
package net.bririvex.nomad.shared.ui.viewholders

import android.view.View
import android.widget.TextView

import net.bririvex.nomad.R

class GridViewHolder(view: View) : BaseViewHolder(view) {
  val fileSizeTextView: TextView = view.findViewById(R.id.fileSizeTextView)
}
