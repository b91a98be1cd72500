/*
 * Adapts a fixed list of NavigationItem entries for a dropdown. getView reuses a recycled row or
 * inflates a new one. It then sets the row's icon, grey tint and title from the item's resource
 * ids. Each item's list position doubles as its id.
 */
package net.bririvex.widgets.navigationdropdown

import android.content.res.Resources
import android.graphics.PorterDuff
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import net.bririvex.widgets.R

class NavigationDropdownAdapter(val resources: Resources, val inflater: LayoutInflater, val items: List<NavigationItem>) : BaseAdapter()
{
    override fun getCount(): Int
    {
        return items.size
    }

    override fun getItem(position: Int): NavigationItem
    {
        return items[position]
    }

    override fun getItemId(position: Int): Long
    {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View
    {
        var view = convertView
        if (view == null)
        {
            // No parent is passed to inflate, so it attaches nothing and does not apply layout
            // params from the parent.
            view = inflater.inflate(R.layout.navigation_dropdown_item, null)
        }

        (view!!.findViewById<View>(R.id.icon) as ImageView).setImageDrawable(ContextCompat.getDrawable(view.context, items[position].drawableId))
        (view.findViewById<View>(R.id.icon) as ImageView).setColorFilter(ContextCompat.getColor(view.context, R.color.darkGrey), PorterDuff.Mode.SRC_IN)
        (view.findViewById<View>(R.id.title) as TextView).text = resources.getString(items[position].nameId)
        // The row carries its NavigationItem, so code that holds only the view can get the item
        // back.
        view.tag = items[position]
        return view
    }
}
