/*
 * Switches an empty-state view between offline, empty-folder and empty-project presets by changing
 * its image, title and body text. Each call looks up child views with ids emptyImage, emptyTitle
 * and emptyText, so the inflated layout must contain all three. Titles come from
 * EmptyLayoutStringsProvider, whose fields must be assigned before any mode method runs.
 */
package net.bririvex.widgets.emptylayout

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import net.bririvex.widgets.R

class EmptyLayout(context: Context, attrs: AttributeSet) : ConstraintLayout(context, attrs)
{
    /**
     * Update layout to offline mode
     */
    fun setOfflineMode(emptyTextRes: Int? = null)
    {
        // set offline resources
        findViewById<ImageView>(R.id.emptyImage).setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_offline_view))
        // Reading a lateinit provider field before it has been assigned throws
        // UninitializedPropertyAccessException.
        findViewById<TextView>(R.id.emptyTitle).text = EmptyLayoutStringsProvider.offlineTitle

        // set text to show
        emptyTextRes?.let { findViewById<TextView>(R.id.emptyText).setText(it) }
    }

    /**
     * Update layout to empty folder mode
     */
    fun setEmptyFolderMode(emptyTextRes: Int? = null)
    {
        // set empty folder resources
        findViewById<ImageView>(R.id.emptyImage).setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_empty_folder_view))
        // If emptyTextRes is null, the body text left by an earlier mode or by setEmptyViewText
        // stays as it was.
        findViewById<TextView>(R.id.emptyTitle).text = EmptyLayoutStringsProvider.emptyFolderTitle

        // set text to show
        emptyTextRes?.let { findViewById<TextView>(R.id.emptyText).setText(it) }
    }

    /**
     * Sets an empty layout for when a project contains no items
     */
    fun setEmptyProjectMode()
    {
        // set empty project resources
        findViewById<ImageView>(R.id.emptyImage).setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_empty_project_view))
        findViewById<TextView>(R.id.emptyTitle).text = EmptyLayoutStringsProvider.emptyProjectTitle
        // Unlike the other two modes, this one always overwrites the body text, replacing anything
        // set earlier.
        findViewById<TextView>(R.id.emptyText).text = EmptyLayoutStringsProvider.emptyProjectText
    }

    fun showText()
    {
        findViewById<TextView>(R.id.emptyText).visibility = View.VISIBLE
    }

    fun hideText()
    {
        // GONE rather than INVISIBLE, so the hidden text takes up no space in the constraint
        // layout.
        findViewById<TextView>(R.id.emptyText).visibility = View.GONE
    }

    fun setEmptyViewText(@StringRes textResource: Int)
    {
        findViewById<TextView>(R.id.emptyText).setText(textResource)
    }
}
