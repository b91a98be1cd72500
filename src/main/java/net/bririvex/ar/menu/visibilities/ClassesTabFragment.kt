/*
 * Shows a menu tab whose title comes from a string resource and whose body is a list inflated from
 * the recycler-view layout, filled by the visibilities adapter.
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
import net.bririvex.ar.menu.MenuTabFragment

class ClassesTabFragment : Fragment(), MenuTabFragment {
    override fun getTabTitle(context: Context): String {
        return context.getString(R.string.ar_classes)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.recycler_view_layout, container, false)
    }

    /**
     * The list gets a new adapter on every start, after onCreateView has made the view.
     */
    override fun onStart() {
        super.onStart()
        setupRecyclerView()
    }


    private fun setupRecyclerView() {
        // If the fragment has no view, or the layout has no recyclerView id, nothing is set up.
        view?.findViewById<RecyclerView>(R.id.recyclerView)?.apply {
            val ctx = requireContext()
            setHasFixedSize(true)
            layoutManager = LinearLayoutManager(ctx)
            adapter = VisibilitiesTabFragmentAdapter(ctx)
        }
    }
}
