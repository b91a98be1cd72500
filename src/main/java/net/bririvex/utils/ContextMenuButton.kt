/*
 * An image button with a three-dots icon that opens a popup context menu when clicked, once a
 * subclass has called setup. On each click a fresh context_menu_layout is inflated, and subclasses
 * fill in the file name, click listeners and item visibilities. The popup drops below the button,
 * or shifts up by the menu's estimated height when the space above the bottom action bar is too
 * small. It is dismissed when the button is detached.
 */
package net.bririvex.utils

import android.content.Context
import android.graphics.drawable.BitmapDrawable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatImageButton
import net.bririvex.nomad.R

abstract class ContextMenuButton(context: Context, attrs: AttributeSet?) : AppCompatImageButton(context, attrs) {
    /**
     * Holds the latest popup so that hidePopupWindow and detachment can dismiss it; each click
     * replaces it.
     */
    private var popupWindow: PopupWindow? = null

    init {
        setImageDrawable(context.resources?.getDrawable(R.drawable.ic_more_three_dots))
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        hidePopupWindow()
    }

    /**
     * Subclasses must call this, or clicks do nothing.
     */
    protected fun setup(){
        setOnClickListener { showContextMenuPopup() }
    }

    protected fun hidePopupWindow(){
        if (popupWindow?.isShowing == true) {
            popupWindow?.dismiss()
        }
    }

    abstract fun addFileName(view: View)

    abstract fun setupContextMenuClickListeners(contextMenuView: ViewGroup)

    abstract fun setupContextMenuVisibilities(contextMenuView: ViewGroup)

    private fun inflateContextMenuView(context: Context): View {
        val view = LayoutInflater.from(context).inflate(R.layout.context_menu_layout, null).apply {
            addFileName(this)
            // The cast requires the root of context_menu_layout to be a LinearLayout.
            setupContextMenuClickListeners(this as LinearLayout)
            setupContextMenuVisibilities(this)
        }
        return view
    }

    private fun showContextMenuPopup(){
        val view = inflateContextMenuView(context)

        popupWindow = buildContextMenuPopupWindow(context, view)

        val popupYOffset = getPopupWindowYOffset(view)

        popupWindow?.showAsDropDown(this, 0, popupYOffset)
    }

    private fun getPopupWindowYOffset(contextMenuView: View): Int {
        val positionOnScreen = IntArray(2)
        getLocationOnScreen(positionOnScreen)
        val yPositionOnScreen= positionOnScreen[1]

        val screenHeight = resources.displayMetrics.heightPixels
        val filelistScrollHeight = resources.getDimensionPixelSize(R.dimen.filelist_bottom_action_bar_height)

        val contextMenuOptionsHeight = resources.getDimensionPixelSize(R.dimen.context_menu_item_height)
        var numberOfDisplayedContextMenuItems = getDisplayedContextMenuItems(contextMenuView as ViewGroup)
        numberOfDisplayedContextMenuItems += 1
        // Worked example: with 3 visible items plus 1 and a 48 px item height, the menu height is
        // 4 × 48 = 192.
        val contextMenuHeight = numberOfDisplayedContextMenuItems * contextMenuOptionsHeight


        // Example: with a screen height of 2000, y = 1700 and a bar of 150, the free space is 150
        // < 192, so the offset is -192 and the menu opens upward.
        val shouldShowMenuUp = (screenHeight - yPositionOnScreen - filelistScrollHeight) < contextMenuHeight
        return if (shouldShowMenuUp) -contextMenuHeight else 0
    }

    private fun getDisplayedContextMenuItems(contextMenuView: ViewGroup): Int {
        // The range includes childCount, where getChildAt returns null; null fails the
        // RelativeLayout check, so only real visible RelativeLayout rows are counted.
        return (0..contextMenuView.childCount).map { contextMenuView.getChildAt(it) }
                .filter { it is RelativeLayout && it.visibility == VISIBLE }
                .size
    }

    private fun buildContextMenuPopupWindow(context: Context, contextMenuView: View): PopupWindow {
        return PopupWindow(context).apply {
            contentView = contextMenuView
            width = context.resources.getDimensionPixelSize(R.dimen.context_menu_width)
            height = ViewGroup.LayoutParams.WRAP_CONTENT
            // Focusable lets the popup take input focus, such as the back key, while it is shown.
            isFocusable = true
            setBackgroundDrawable(BitmapDrawable())
        }
    }

    /**
     * Gives subclasses each RelativeLayout row of the menu; the null at index childCount is
     * filtered out.
     */
    protected fun ViewGroup.doForEachView(forEachAction: (View) -> Unit){
        (0..this.childCount).map { this.getChildAt(it) }
                .filter { it is RelativeLayout }
                .forEach {
                    forEachAction(it)
                }
    }
}
