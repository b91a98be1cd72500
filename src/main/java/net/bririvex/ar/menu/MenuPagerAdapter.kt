/*
 * Provides MenuTabFragment pages to a ViewPager, using each fragment's getTabTitle as its tab
 * title. It also forwards light data to the page whose title matches the lights string resource.
 */
package net.bririvex.ar.menu

import android.content.Context

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

import net.bririvex.ar.R
import net.bririvex.ar.ecs.systems.IlluminationSystem
import net.bririvex.ar.lights.parsedlights.AddLightsListener
import net.bririvex.ar.lights.parsedlights.OnSwitchLightListener

class MenuPagerAdapter(private val fragments: List<MenuTabFragment>, fragmentManager: FragmentManager, val context: Context): FragmentPagerAdapter(fragmentManager), AddLightsListener{
    /**
     * Entries that are not Fragment instances raise IllegalArgumentException when the pager
     * requests them.
     */
    override fun getItem(position: Int): Fragment = fragments[position] as? Fragment ?: throw IllegalArgumentException()

    override fun getCount(): Int = fragments.size

    override fun getPageTitle(position: Int): CharSequence = fragments[position].getTabTitle(context)


    override fun addLightsToLightsFragment(lightsData: MutableList<IlluminationSystem.LightData>,
                                           switchLightListener: OnSwitchLightListener) {
        // The first fragment whose title matches is picked; if none matches or it does not
        // implement AddLightsListener, the call does nothing.
        val lightsFragment = fragments.find {
            it.getTabTitle(context) == context.getString(R.string.lights)
        }
        (lightsFragment as? AddLightsListener)?.addLightsToLightsFragment(lightsData, switchLightListener)
    }
}
