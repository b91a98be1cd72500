/*
 * A menu tab that lists lights in a RecyclerView and passes incoming light data to its adapter.
 * onStart builds the list once per view. addLightsToLightsFragment forwards the data and the
 * switch listener to that adapter. Data delivered before onStart has made the adapter is ignored,
 * because customAdapter is still null.
 */
package net.bririvex.ar.lights.parsedlights

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import net.bririvex.ar.R
import net.bririvex.ar.ecs.systems.IlluminationSystem
import net.bririvex.ar.menu.MenuTabFragment

class LightsTabFragment : Fragment(), MenuTabFragment, AddLightsListener {

    /**
     * This is null until onStart attaches it to the view, and it is kept so incoming data can
     * reach it.
     */
    private var customAdapter: LightsAdapter? = null

    override fun getTabTitle(context: Context): String = context.getString(R.string.lights)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
            inflater.inflate(R.layout.fragment_lights_tab, container, false)

    /**
     * Runs on every start, but only sets up the list while its view has no adapter yet, so a
     * restart keeps the earlier lights.
     */
    override fun onStart() {
        super.onStart()
        view?.findViewById<RecyclerView>(R.id.lightsRecyclerView)?.takeIf { it.adapter == null }?.apply {
            layoutManager = LinearLayoutManager(requireContext())
            itemAnimator = DefaultItemAnimator()
            // A new view gets a new adapter here, which replaces the field so that data goes to
            // the shown list.
            customAdapter = LightsAdapter(requireContext())
            adapter = customAdapter
            addItemDecoration(DividerItemDecoration(requireContext(), DividerItemDecoration.VERTICAL))
        }
    }

    override fun addLightsToLightsFragment(lightsData: MutableList<IlluminationSystem.LightData>, switchLightListener: OnSwitchLightListener) {
        customAdapter?.setDataAndListener(lightsData, switchLightListener)

    }
}
