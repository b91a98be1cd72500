/*
 * Supplies one tour_item page per TourItem to a ViewPager. Each inflated page view is itself the
 * key object that instantiateItem returns. isViewFromObject therefore checks identity, and
 * destroyItem removes that same view.
 */
package net.bririvex.nomad.tour

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.viewpager.widget.PagerAdapter
import net.bririvex.nomad.R

class TourPagerAdapter(
    private val context: Context,
    private val items: List<TourItem>
) : PagerAdapter() {

    override fun getCount(): Int {
        return items.size
    }

    override fun isViewFromObject(view: View, obj: Any): Boolean {
        return view === obj
    }

    override fun instantiateItem(container: ViewGroup, position: Int): View {
        val inflater = LayoutInflater.from(context)
        // Inflated without attaching, so that the explicit addView below adds the page to the
        // pager exactly once.
        val view = inflater.inflate(R.layout.tour_item, container, false)

        val tourItem = this.items[position]
        // An item left at the default imageId of 0 passes 0 as the resource.
        view.findViewById<ImageView>(R.id.tourImageView).setImageResource(tourItem.imageId)
        view.findViewById<TextView>(R.id.tourHeader).text = tourItem.title
        view.findViewById<TextView>(R.id.tourDescription).text = tourItem.description

        container.addView(view)
        return view
    }

    override fun destroyItem(
        container: ViewGroup,
        position: Int,
        obj: Any
    ) {
        // The cast requires the root of tour_item to be a ConstraintLayout.
        container.removeView(obj as ConstraintLayout)
    }
}
