/*
 * Supplies the three tour items and both button labels to the TourFragment base class, and removes
 * the click listeners from both action buttons when the fragment stops.
 */
package net.bririvex.nomad.tour

import android.widget.Button
import net.bririvex.nomad.R
import net.bririvex.utils.extensions.findViewById

class PhotogrammetryTourFragment : TourFragment() {

    override val fragmentTourLayoutId = R.layout.fragment_tour

    /**
     * Built lazily, so the resource strings are read on first access, once the fragment can reach
     * its resources, and the same list is reused afterwards.
     */
    override val items: List<TourItem> by lazy {
        listOf(
            TourItem(
                R.drawable.lightning_conditions,
                resources.getString(R.string.tour_first_title),
                resources.getString(R.string.tour_first_description)
            ),
            TourItem(
                R.drawable.how_to_take_photos,
                resources.getString(R.string.tour_second_title),
                resources.getString(R.string.tour_second_description)
            ),
            TourItem(
                R.drawable.surface_details,
                resources.getString(R.string.tour_third_title),
                resources.getString(R.string.tour_third_description)
            )
        )
    }

    /**
     * A getter rather than a stored value, so the string is looked up each time it is read.
     */
    override val textForSecondaryActionButton: String
        get() = resources.getString(R.string.announcements_learn_more)

    override val textForPrimaryActionButton: String
        get() = resources.getString(R.string.tour_last_page_button_title)

    override fun onStop() {
        super.onStop()
        // Setting null removes whatever click listener each button held.
        findViewById<Button>(R.id.primaryActionButton).setOnClickListener(null)
        findViewById<Button>(R.id.secondaryActionButton).setOnClickListener(null)
    }
}
