/*
 * Shows directories as RecyclerView rows, each with the name, a warning icon when the name is
 * invalid and an icon chosen by mount state. A tap hands the row's DirectoryData to the listener
 * passed in. Callers replace dataset and then call notifyDataSetChanged themselves.
 */
package net.bririvex.folderchooser.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import net.bririvex.folderchooser.R
import net.bririvex.folderchooser.model.DirectoryData

class FolderChooserAdapter(val clickListener: (DirectoryData) -> Unit)
    : RecyclerView.Adapter<FolderChooserAdapter.MyViewHolder>() {
    /**
     * Setting this does not notify the RecyclerView, so the caller must.
     */
    var dataset: List<DirectoryData> = emptyList()

    class MyViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
        val folderName: TextView = view.findViewById(R.id.folderName)
        val warningIcon: ImageView = view.findViewById(R.id.warning_icon)
        val icon: ImageView = view.findViewById(R.id.icon)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.folder_chooser_item_layout, parent, false)
        return MyViewHolder(v)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val data = dataset[position]
        holder.folderName.text = data.directoryName
        // The listener is reset on every bind so a recycled row reports the item it currently
        // shows.
        holder.view.setOnClickListener { clickListener(data) }

        holder.warningIcon.also { view ->
            data.isNameValid.let {
                view.visibility = if (it) View.GONE else View.VISIBLE
            }
        }

        // Mounted directories get the badged folder icon, others the plain one.
        holder.icon.setImageResource(
            if (data.isMounted)
                R.drawable.ic_folder_badge_edit
            else
                R.drawable.ic_folder
        )
    }

    override fun getItemCount(): Int = dataset.size
}
