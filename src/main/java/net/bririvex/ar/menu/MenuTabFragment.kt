package net.bririvex.ar.menu

import android.content.Context

/**
 * Interface for Fragments that are displayed within the layers/lights ViewPager
 */
interface MenuTabFragment{

    /**
     * @return The string to be used as the tab title
     */
    fun getTabTitle(context: Context) : String
}
