/*
 * Combines TourComponent with OnTourButtonsClickListener. Each override only delegates to
 * TourComponent's own default through super, so implementers get the same add, save and restore
 * behaviour while also handling the tour button clicks.
 */
package net.bririvex.nomad.tour

import android.os.Bundle
import androidx.fragment.app.FragmentManager

interface TourInterfaces : TourComponent, OnTourButtonsClickListener {

    override fun addTourFragment(fragmentManager: FragmentManager): TourFragment? {
        return super.addTourFragment(fragmentManager)
    }

    override fun addTourFragmentWithButtons(
        fragmentManager: FragmentManager,
        listener: OnTourButtonsClickListener
    ) {
        super.addTourFragmentWithButtons(fragmentManager, listener)
    }

    override fun restoreTourState(savedInstanceState: Bundle?, fragmentManager: FragmentManager) {
        super.restoreTourState(savedInstanceState, fragmentManager)
    }

    override fun saveTourState(outState: Bundle, fragmentManager: FragmentManager) {
        super.saveTourState(outState, fragmentManager)
    }
}
