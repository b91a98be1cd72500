/*
 * Shows a vertical list of eleven named colors and forwards a tapped color to the material editor.
 * The fragment builds a map from localized color names to Sceneform colors, hands only the names
 * to ColorsTabFragmentAdapter, and its click callback turns the tapped name back into a color
 * through that map. The map is built lazily because getString needs an attached fragment.
 * materialEditor must be assigned before the first tap.
 */
package net.bririvex.ar.menu.customization

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.ar.sceneform.rendering.Color
import net.bririvex.ar.R
import net.bririvex.ar.menu.MenuTabFragment

class ColorsTabFragment : Fragment(), MenuTabFragment {

    /**
     * Must be assigned before any color is tapped; a tap before then throws
     * UninitializedPropertyAccessException.
     */
    lateinit var materialEditor: MaterialEditor

    /**
     * Built on first access, which is during onViewCreated, so the fragment is attached and
     * getString works; mapOf keeps insertion order, so the list shows colors in this order, and
     * two colors with the same translated name would collapse into the later one.
     */
    private val colors by lazy {
        mapOf(
            getString(R.string.black) to Color( android.graphics.Color.BLACK),
            getString(R.string.dark_gray) to Color(android.graphics.Color.DKGRAY),
            getString(R.string.gray) to Color(android.graphics.Color.GRAY),
            getString(R.string.light_gray) to Color(android.graphics.Color.LTGRAY),
            getString(R.string.white) to Color(android.graphics.Color.WHITE),
            getString(R.string.red) to Color(android.graphics.Color.RED),
            getString(R.string.green) to Color(android.graphics.Color.GREEN),
            getString(R.string.blue) to Color(android.graphics.Color.BLUE),
            getString(R.string.yellow) to Color(android.graphics.Color.YELLOW),
            getString(R.string.cyan) to Color(android.graphics.Color.CYAN),
            getString(R.string.magenta) to Color(android.graphics.Color.MAGENTA)
        )
    }

    override fun getTabTitle(context: Context): String = context.getString(R.string.colors)

    override fun onCreateView( inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle? ): View {
        return inflater.inflate(R.layout.recycler_view_layout, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupRecyclerView(view)
    }

    private fun setupRecyclerView(view: View) {
        val colorsTabAdapter = getColorsTabAdapter()
        val recyclerView = view.findViewById<RecyclerView>(R.id.recyclerView)
        // Item count never changes after creation, so the list size can stay fixed.
        recyclerView.setHasFixedSize(true)
        recyclerView.layoutManager = LinearLayoutManager(requireContext())
        recyclerView.adapter = colorsTabAdapter
    }

    /**
     * Keys double as display text and lookup key: the adapter returns the tapped row's text, and a
     * name missing from the map is skipped by ?.run rather than failing.
     */
    private fun getColorsTabAdapter() = ColorsTabFragmentAdapter(
        colors.keys.toList()
    ) { colorName -> colors[colorName]?.run { materialEditor.changeColor(this) } }
}
