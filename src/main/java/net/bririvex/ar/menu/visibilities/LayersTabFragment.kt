/*
 * Shows the layers menu tab as a list whose rows come from a layers system supplied from outside.
 * setLayersSystem stores that system, and each start passes it to a new adapter. For the rows to
 * appear, setLayersSystem must be called before onStart.
 */
package net.bririvex.ar.menu.visibilities

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import net.bririvex.ar.R
import net.bririvex.ar.ecs.systems.LayersSystem
import net.bririvex.ar.menu.MenuTabFragment

class LayersTabFragment : Fragment(), MenuTabFragment {
    /**
     * This stays null until setLayersSystem is called, and a null system gives the adapter an
     * empty list.
     */
    private var layersSystem: LayersSystem? = null

    override fun getTabTitle(context: Context): String {
        return context.getString(R.string.ar_layers)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.recycler_view_layout, container, false)
    }

    override fun onStart() {
        super.onStart()
        setupRecyclerView()
    }

    fun setLayersSystem(layersSystem: LayersSystem) {
        this.layersSystem = layersSystem
    }


    private fun setupRecyclerView() {
        view?.findViewById<RecyclerView>(R.id.recyclerView)?.apply {
            val ctx = requireContext()
            setHasFixedSize(true)
            layoutManager = LinearLayoutManager(ctx)

            // Inside apply, this local hides the RecyclerView's own adapter property, which is why
            // the assignment below uses this.adapter.
            val adapter = VisibilitiesTabFragmentAdapter(ctx)
            adapter.layersSystem = layersSystem

            this.adapter = adapter
        }
    }
}
