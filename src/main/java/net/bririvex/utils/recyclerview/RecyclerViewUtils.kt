
package net.bririvex.utils.recyclerview

import android.content.res.Resources

import androidx.recyclerview.widget.GridLayoutManager

import net.bririvex.nomad.R
import net.bririvex.nomad.main.FilesAdapter
import net.bririvex.widgets.sectionedrecyclerviewadapter.SectionedRecyclerViewAdapter
import net.bririvex.widgets.sectionedrecyclerviewadapter.SectionedViewHolder

object RecyclerViewUtils {

/**
 * Converts the pixel dimension to dp, truncating. For example, 24px at density 3.0 gives 8.
 */
@JvmStatic
fun getItemSpacing(resources: Resources): Int {
    val scale = resources.displayMetrics.density
    return (resources.getDimension(R.dimen.filelist_item_spacing) / scale).toInt()
}

@JvmStatic
fun <T : SectionedViewHolder> getSpanSizeLookup(layoutManager: GridLayoutManager,
                                                adapter: SectionedRecyclerViewAdapter<T>): GridLayoutManager.SpanSizeLookup {
    return object : GridLayoutManager.SpanSizeLookup() {
        override fun getSpanSize(position: Int): Int {
            // Section headers take the whole row.
            if (adapter.isHeader(position)) {
                return layoutManager.spanCount
            }
            // if section header, return the full width spans, otherwise return a single span.
            return 1
        }
    }
}

@JvmStatic
fun calculateNumColumns(resources: Resources, isTablet: Boolean): Int {

    var numColumns = 2

    val screenWidthPixels = resources.displayMetrics.widthPixels
    val screenDensity = resources.displayMetrics.density

    // In order to calculate the number of columns we need to get the width we want each column
    // to be, in dpi and add to that the column padding.
    // The final number of columns will be the screen width divided by the former value,
    // rounded down.
    val gridItemWidth = (resources.getDimension(R.dimen.filelist_file_item_grid) / screenDensity).toInt()
    val listGridMargin = (resources.getDimension(R.dimen.file_list_grid_margin) / screenDensity).toInt()
    val actualGridItemWidth = gridItemWidth + (listGridMargin * 2)

    numColumns = (screenWidthPixels / screenDensity).toInt() / actualGridItemWidth

    // Odd counts are rounded down to even, so 5 becomes 4. A count of 1 or 0 is left as it is.
    if (numColumns > 1) {
        numColumns -= numColumns % 2
    }

    // Tablets keep the computed even count. Phones always get exactly 2 or 4 columns, so 6 becomes
    // 4 and 0 becomes 2.
    if (isTablet) {
        return numColumns
    } else {
        if (numColumns < 4) {
            return 2
        }
        return 4
    }
}

@JvmStatic
fun <T> getSpanSizeLookup(layoutManager: GridLayoutManager, adapter: FilesAdapter<T>,
                          numColumns: Int = 0): GridLayoutManager.SpanSizeLookup {
    return object : GridLayoutManager.SpanSizeLookup() {

        override fun getSpanSize(position: Int): Int {

            if (adapter.isHeader(position)) {
                return layoutManager.spanCount
            }

            // The default numColumns of 0 turns off the wide first section, so every non-header
            // item takes one span.
            if (numColumns >= 2) {
                val firstSectionCount = adapter.getItemCount(0)
                // "WorkingDoirectory:" header is always index 0. If not there, this will always be false.
                val (_, files) = adapter.hasFilesAndFolders()
                // Positions 1 through firstSectionCount are the first section's items, right after
                // its header at 0. They span two columns, but only when files are also present.
                if (files && position > 0 && // Don't do anything on "WorkingDirectory:" header.
                        position < firstSectionCount + 1) { // If we're under the first section in the list.
                    // Show folders as Height 1, Width 2 (full width) item
                    return 2
                }
            }
            // Show files as Height 1, Width 1 item
            return 1
        }
    }
}
}
