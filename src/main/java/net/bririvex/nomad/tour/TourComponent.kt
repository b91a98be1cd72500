/*
 * Gives a host default logic for owning one tour fragment. It adds the fragment from
 * buildTourFragment once under a fixed tag and attaches the button listener. It also saves and
 * restores the fragment's previousDotIndex in a Bundle under the key Selected. Every helper finds
 * the fragment by tag; when none is present, the others do nothing and saving writes 0.
 */
package net.bririvex.nomad.tour

import android.os.Bundle
import androidx.fragment.app.FragmentManager
import net.bririvex.nomad.R

interface TourComponent {

    fun buildTourFragment(): TourFragment

    fun addTourFragmentWithButtons(fragmentManager: FragmentManager, listener: OnTourButtonsClickListener) {
        addTourFragment(fragmentManager)?.onTourButtonsClickListener = listener
    }

    fun addTourFragment(fragmentManager: FragmentManager): TourFragment? {
        if (getTourFragment(fragmentManager) == null) {
            fragmentManager.beginTransaction().add(
                R.id.fragment_container_1,
                buildTourFragment(),
                tourFragmentTag
            ).commit()
            // Runs the commit at once; commit alone is asynchronous, so the lookup below could
            // return null and the listener would not be set.
            fragmentManager.executePendingTransactions()
        }
        return getTourFragment(fragmentManager)
    }

    fun restoreTourState(savedInstanceState: Bundle?, fragmentManager: FragmentManager) {
        val selectedIndex = savedInstanceState?.getInt("Selected")
        // A null bundle resets the index to 0.
        getTourFragment(fragmentManager)?.previousDotIndex = selectedIndex ?: 0
    }

    fun saveTourState(outState: Bundle, fragmentManager: FragmentManager) {
        outState.putInt(
            "Selected",
            getTourFragment(fragmentManager)?.previousDotIndex ?: 0
        )
    }

    private fun getTourFragment(fragmentManager: FragmentManager): TourFragment? {
        return fragmentManager.findFragmentByTag(tourFragmentTag) as? TourFragment
    }

    companion object {
        const val tourFragmentTag = "TourFragment"
    }
}
