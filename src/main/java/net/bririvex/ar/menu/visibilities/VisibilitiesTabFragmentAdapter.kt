/*
 * Binds the layers of a layers system to list rows, where each row shows the layer name and an
 * icon for its visibility. Tapping a row moves that layer one step through a fixed cycle, tells
 * the layers system by name and swaps the row's icon straight away. The layers system is set from
 * outside after construction. While it is null, the list is empty and taps do nothing.
 */
package net.bririvex.ar.menu.visibilities

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import net.bririvex.ar.R
import net.bririvex.ar.ecs.systems.LayersSystem
import net.bririvex.ar.utils.Visibility

class VisibilitiesTabFragmentAdapter(private val ctx: Context) :
    RecyclerView.Adapter<VisibilitiesTabFragmentAdapter.MyViewHolder>() {

    /**
     * A null value means zero rows, and any tap falls to the null branch of the click handler.
     */
    var layersSystem: LayersSystem? = null


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        return MyViewHolder(
            LayoutInflater.from(parent.context).inflate(
                R.layout.menu_list_view_item,
                parent, false
            )
        )
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        // The row position indexes straight into the layers list, so the row order follows that
        // list.
        layersSystem?.layers?.get(position)?.let {
            holder.itemTextView.text = it.layerName
            holder.itemImageView.setImageDrawable(chooseImageView(it.visibility))
        }
    }

    override fun getItemCount(): Int {
        return layersSystem?.layers?.size ?: 0
    }

    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val itemTextView: TextView = view.findViewById(R.id.itemTextView)
        val itemImageView: ImageView = view.findViewById(R.id.itemImageView)

        init {
            view.setOnClickListener { onVisibilityClicked(view, adapterPosition) }
        }
    }


    /**
     * The next state depends on the current one: VISIBLE goes to GRAY, GRAY to INVISIBLE, and
     * INVISIBLE back to VISIBLE. For example, three taps on a visible layer leave it visible
     * again.
     */
    private fun onVisibilityClicked(view: View, position: Int) {
        when (layersSystem?.layers?.get(position)?.visibility) {
            Visibility.GRAY -> hideNode(view)
            Visibility.INVISIBLE -> showNode(view)
            Visibility.VISIBLE -> disableNode(view)
            null -> {}
        }
    }

    private fun showNode(view: View) {
        // The layer name is read back from the row's text, which onBindViewHolder filled from the
        // same layer.
        val name = view.findViewById<TextView>(R.id.itemTextView).text.toString()
        layersSystem?.setLayerVisible(name)
        view.findViewById<ImageView>(R.id.itemImageView).setImageDrawable(
            chooseImageView(Visibility.VISIBLE)
        )
    }

    private fun hideNode(view: View) {
        val name = view.findViewById<TextView>(R.id.itemTextView).text.toString()
        layersSystem?.setLayerInvisible(name)
        view.findViewById<ImageView>(R.id.itemImageView).setImageDrawable(
            chooseImageView(Visibility.INVISIBLE)
        )
    }

    private fun disableNode(view: View) {
        val name = view.findViewById<TextView>(R.id.itemTextView).text.toString()
        layersSystem?.setLayerGray(name)
        view.findViewById<ImageView>(R.id.itemImageView).setImageDrawable(
            chooseImageView(Visibility.GRAY)
        )
    }

    /**
     * Maps each visibility to its icon, and the result is nullable because
     * ContextCompat.getDrawable can return null.
     */
    private fun chooseImageView(visibility: Visibility): Drawable? {
        return when(visibility) {
            Visibility.VISIBLE -> ContextCompat.getDrawable(ctx, R.drawable.ic_visibility)
            Visibility.GRAY -> ContextCompat.getDrawable(ctx, R.drawable.ic_visibility_disabled)
            Visibility.INVISIBLE -> ContextCompat.getDrawable(ctx, R.drawable.ic_visibility_off)
        }
    }
}
