/*
 * Holds the icon and label views shared by every file row or tile in a sectioned list, and tints
 * the status icons while the item is pressed. onTouch is meant to be called from a touch listener.
 * A down event marks the view selected and applies the color. An up or cancel event clears the
 * selection and removes the tint. The main icon is tinted only when isFolder is true, so file
 * icons keep their own colors.
 */
package net.bririvex.nomad.shared.ui.viewholders

import android.graphics.PorterDuff
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import net.bririvex.nomad.R
import net.bririvex.nomad.shared.ui.SharedContextMenuButton
import net.bririvex.widgets.sectionedrecyclerviewadapter.SectionedViewHolder

open class BaseViewHolder(view: View) : SectionedViewHolder(view) {

  val icon: ImageView = view.findViewById(R.id.icon)
  val warningIcon: ImageView = view.findViewById(R.id.warning_icon)
  val fileNameTextView: TextView = view.findViewById(R.id.textViewFileName)
  val storageImageView: ImageView = view.findViewById(R.id.storageImageView)
  val jobRunningIcon: ImageView = view.findViewById(R.id.jobRunningIcon)
  val isDownloadedImageView: ImageView = view.findViewById(R.id.fileDownloadedImage)
  val sharedIcon: ImageView = view.findViewById(R.id.sharedIcon)
  val linkCreatedIcon: ImageView = view.findViewById(R.id.linkCreatedIcon)
  val contextMenuButton: SharedContextMenuButton = view.findViewById(R.id.contextMenuButton)

  fun onTouch(
    view: View,
    event: MotionEvent,
    selectedColor: Int,
    isFolder: Boolean
  ): Boolean {
    when (event.action) {
      MotionEvent.ACTION_DOWN -> {
        view.isSelected = true
        setSelectedColors(selectedColor, isFolder)
      }
      MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
        view.isSelected = false
        setUnselectedColors(isFolder)
      }
    }
    // Returning false leaves the event unconsumed, so other handlers such as click listeners still
    // receive it.
    return false
  }

  private fun setSelectedColors(selectedColor: Int, isFolder: Boolean) {
    if (isFolder)
      icon.setColorFilter(selectedColor)
    storageImageView.setColorFilter(selectedColor)
    // This icon is tinted through its drawable with SRC_IN, so only the drawable's opaque pixels
    // take the color; setUnselectedColors clears it through the drawable the same way.
    jobRunningIcon.drawable.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN)
    isDownloadedImageView.setColorFilter(selectedColor)
    sharedIcon.setColorFilter(selectedColor)
    linkCreatedIcon.setColorFilter(selectedColor)
  }

  private fun setUnselectedColors(isFolder: Boolean) {
    if (isFolder)
      icon.clearColorFilter()
    storageImageView.clearColorFilter()
    jobRunningIcon.drawable.clearColorFilter()
    isDownloadedImageView.clearColorFilter()
    sharedIcon.clearColorFilter()
    linkCreatedIcon.clearColorFilter()
  }
}
