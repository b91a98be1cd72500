package net.bririvex.ar.menu.customization

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView
import androidx.viewpager.widget.ViewPager
import net.bririvex.ar.R
import net.bririvex.ar.menu.ExpandingMenuView

/**
 * Gives ExpandingMenuView the palette drawable, plus the pager and button found in this view's own
 * layout.
 */
class DecorationContainer(
    context: Context,
    attrs: AttributeSet
): ExpandingMenuView(context, attrs) {
    override fun getButtonDrawableId(): Int = R.drawable.ic_palette

    override fun getViewPager(): ViewPager = findViewById(R.id.customizationViewPager)

    override fun getExpandingButton(): ImageView = findViewById(R.id.paletteIcon)

}
