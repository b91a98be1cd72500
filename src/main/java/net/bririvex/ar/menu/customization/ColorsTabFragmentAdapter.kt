/*
 * Binds a list of color names to rows whose text view reports its own text when tapped. Each
 * holder gets the click callback once at creation and reads the text on each tap, so a recycled
 * row always reports the name it currently shows.
 */
package net.bririvex.ar.menu.customization

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import net.bririvex.ar.R

class ColorsTabFragmentAdapter(
    private val data: List<String>,
    private val onColorClicked: (id: String) -> Unit
) : RecyclerView.Adapter<ColorsTabFragmentAdapter.MyViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.colors_view_holder, parent, false)
        return MyViewHolder(view, onColorClicked)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        // Rebinding only swaps the text; the listener set in MyViewHolder picks up the new value
        // on the next tap.
        holder.colorName.text = data[position]
    }

    override fun getItemCount(): Int {
        return data.size
    }

    class MyViewHolder (
        view: View,
        onColorClicked: (colorName: String) -> Unit
    ): RecyclerView.ViewHolder(view) {
        val colorName: TextView = view.findViewById(R.id.colorName)

        init {
            colorName.setOnClickListener {
                // Sends the displayed text back, so callers must look it up by the exact label
                // string.
                onColorClicked((it as TextView).text.toString())
            }
        }
    }

}
