/*
 * Shows each light as a row with its name and an eye icon for its on state, and toggles the light
 * when its row is tapped. The data and the listener arrive together through setDataAndListener. A
 * click flips the row's icon, writes the new state into the stored LightData and reports that
 * state, with the light's name, to the listener.
 */
package net.bririvex.ar.lights.parsedlights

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
import net.bririvex.ar.ecs.systems.IlluminationSystem

internal class LightsAdapter(private val context: Context) : RecyclerView.Adapter<LightsAdapter.LightsViewHolder>() {

    /**
     * setDataAndListener appends into this list rather than replacing it, so each call adds its
     * items after the existing ones.
     */
    private val lightsData = mutableListOf<IlluminationSystem.LightData>()

    private var onSwitchLightListener: OnSwitchLightListener? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LightsViewHolder {
        val infl = LayoutInflater.from(parent.context)
            .inflate(R.layout.menu_list_view_item, parent, false)
        return LightsViewHolder(infl)
    }

    override fun onBindViewHolder(holder: LightsViewHolder, position: Int) {
        with(holder) {
            itemTextView.text = lightsData[position].name
            itemImageView.setImageDrawable(getVisibilityDrawable(position))
        }
    }

    override fun getItemCount() = lightsData.size


    inner class LightsViewHolder(dataTabItemView: View) : RecyclerView.ViewHolder(dataTabItemView) {

        val itemImageView: ImageView = dataTabItemView.findViewById(R.id.itemImageView) as ImageView
        val itemTextView: TextView = dataTabItemView.findViewById(R.id.itemTextView) as TextView

        init {
            dataTabItemView.setOnClickListener {
                // adapterPosition is NO_POSITION while a row is being removed or a data change
                // awaits layout, so such clicks are dropped.
                if (adapterPosition != RecyclerView.NO_POSITION) onClickToSwitchLights(dataTabItemView, adapterPosition)
            }
        }
    }

    fun setDataAndListener(data: MutableList<IlluminationSystem.LightData>, switchLightListener: OnSwitchLightListener) {
        this.lightsData.addAll(data)
        notifyDataSetChanged()
        // The listener is set after notifying, so a click before the first call flips the state
        // but reports to no one.
        onSwitchLightListener = switchLightListener
    }

    private fun getVisibilityDrawable(position: Int): Drawable? {
        return if (lightsData[position].on)
            ContextCompat.getDrawable(context, R.drawable.ic_visibility)
        else
            ContextCompat.getDrawable(context, R.drawable.ic_visibility_off)
    }

    private fun onClickToSwitchLights(dataTabItemView: View, adapterPosition: Int) {
        // This reads the old state: the icon is chosen from it, and the node gets its negation.
        val lightVisibility = lightsData[adapterPosition].on
        changeVisibilityIcon(dataTabItemView, lightVisibility)
        changeVisibilityOfNode(!lightVisibility, adapterPosition)
    }

    /**
     * The icon shows the state after the toggle, so a light that was on gets the off eye.
     */
    private fun changeVisibilityIcon(dataTabItemView: View, lightVisibility: Boolean) {
        val drawable =
            if (lightVisibility) R.drawable.ic_visibility_off else R.drawable.ic_visibility
        dataTabItemView.findViewById<ImageView>(R.id.itemImageView)
            .setImageDrawable(ContextCompat.getDrawable(context, drawable))
    }

    private fun changeVisibilityOfNode(lightVisibility: Boolean, adapterPosition: Int) {
        lightsData[adapterPosition].on = lightVisibility
        onSwitchLightListener?.onSwitchLight(lightVisibility, lightsData[adapterPosition].name)
    }
}
