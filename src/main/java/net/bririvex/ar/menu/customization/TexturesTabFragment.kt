/*
 * Lists the files in the app's textures asset folder as a two-column grid of thumbnails and sends
 * a tapped file name to the material editor. The adapter is built in onViewCreated from the asset
 * listing, which is read once, so files are fixed for the life of the view. materialEditor must be
 * assigned before the first tap.
 */
package net.bririvex.ar.menu.customization

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import net.bririvex.ar.R
import net.bririvex.ar.menu.MenuTabFragment

class TexturesTabFragment : Fragment(), MenuTabFragment {

    lateinit var materialEditor: MaterialEditor

    override fun getTabTitle(context: Context): String = context.getString(R.string.textures)

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.recycler_view_layout, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupRecyclerView(view)
    }

    private fun setupRecyclerView(view: View) {
        val texturesAdapter = getTexturesAdapter()
        val recyclerView = view.findViewById<RecyclerView>(R.id.recyclerView)
        recyclerView.setHasFixedSize(true)
        // Two thumbnails per row.
        recyclerView.layoutManager = GridLayoutManager(requireContext(), 2)
        recyclerView.adapter = texturesAdapter
    }

    /**
     * AssetManager.list can return null, which becomes an empty grid; the names it returns are
     * relative to the textures folder, as changeTexture expects.
     */
    private fun getTexturesAdapter() = TexturesAdapter(
        requireActivity().assets.list("textures")
            ?.asList()
            ?: listOf()
    ) { textureName ->  materialEditor.changeTexture(textureName) }
}
