/*
 * Holds a row's thumbnail image, loading spinner and page-name label, looked up once when the
 * holder is created so that binding does not search the views again.
 */
package net.bririvex.nomad.pdfviewer

import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import net.bririvex.nomad.R

class PdfPanelViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
    val thumbnailView: ImageView = view.findViewById(R.id.imageView)
    val progressBar: ProgressBar = view.findViewById(R.id.progressBar)
    val pageName: TextView = view.findViewById(R.id.textView)
}
