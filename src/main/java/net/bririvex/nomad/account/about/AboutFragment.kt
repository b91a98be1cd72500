package net.bririvex.nomad.account.about

import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import java.util.ArrayList
import java.util.Calendar
import net.bririvex.nomad.R
import net.bririvex.nomad.account.toolbar.ToolbarCommunicator
import net.bririvex.nomad.account.toolbar.ToolbarInitializer
import net.bririvex.utils.extensions.findViewById

class AboutFragment : Fragment(), ToolbarInitializer {

    override var toolbarCommunicator: ToolbarCommunicator? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_about, container, false)
    }

    /**
     * Each resume sets up the toolbar again and creates a new list adapter.
     */
    override fun onResume() {
        super.onResume()
        setupToolbar()
        setupListView()
        setVersionNumber()
    }

    private fun setupToolbar() {
        // Navigation is shown only when is_tablet is false, so phones get it and tablets do not.
        val showNavigation = !resources.getBoolean(R.bool.is_tablet)
        val title = resources.getString(R.string.about)
        setup(findViewById<Toolbar>(R.id.toolbar), activity as AppCompatActivity, title, showNavigation)
    }

    private fun setupListView() {
        val productsInfo = extractProducts()
        findViewById<ListView>(R.id.list_view).adapter = ProductsAdapter(requireActivity(),
                R.id.list_view,
                productsInfo)
    }

    private fun extractProducts(): ArrayList<ProductInfo> {
        val result = ArrayList<ProductInfo>()
        val productsArray = resources.getStringArray(R.array.open_source_products)
        for (product in productsArray) {
            // Each entry is stored as "name+link+copyright"
            val productInfo = product.split('+')
            val entry = ProductInfo(productInfo[0],
                    productInfo[1],
                    productInfo[2])
            result.add(entry)
        }

        return result

    }

    private fun setVersionNumber() {
        try {
            val versionCode = requireActivity().packageManager.getPackageInfo(requireActivity().packageName, 0).versionName
            // The year is read from the device clock at runtime, so the subtitle shows the current
            // year.
            val year = Calendar.getInstance()[Calendar.YEAR]
            findViewById<TextView>(R.id.subtitle).text = resources.getString(R.string.version, versionCode, year)
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }

    }

    private class ProductsAdapter(context: Context, viewId: Int, items: ArrayList<ProductInfo>)
        : ArrayAdapter<ProductInfo>(context, viewId, items) {

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // A recycled convertView is reused, and a row is inflated only when none is passed.
            val view = convertView ?: LayoutInflater.from(context).inflate(R.layout.about_listview_item,
                    parent,
                    false)

            // When getItem returns null, a recycled row keeps its previous text.
            getItem(position)?.let {
                view.findViewById<TextView>(R.id.product_name)?.text = it.name
                view.findViewById<TextView>(R.id.product_link)?.text = it.link
                view.findViewById<TextView>(R.id.copyright)?.text = it.copyright
            }

            return view
        }
    }

    private class ProductInfo(var name: String = "", var link: String = "", var copyright: String = "")
}
