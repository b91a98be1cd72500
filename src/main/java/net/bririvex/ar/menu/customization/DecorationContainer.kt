/*
 * Ties the expanding menu to the palette button drawable, the customization view pager and the
 * palette icon view in its layout. Each property does a fresh findViewById on every read.
 */
package net.bririvex.ar.menu.customization

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView
import androidx.viewpager.widget.ViewPager
import net.bririvex.ar.R
import net.bririvex.ar.menu.ExpandingMenuView

class DecorationContainer(
    context: Context,
    attrs: AttributeSet
): ExpandingMenuView(context, attrs) {
    override val buttonDrawableId: Int get() = R.drawable.ic_palette

    override val viewPager: ViewPager get() = findViewById(R.id.customizationViewPager)

    override val expandingButton: ImageView get() = findViewById(R.id.paletteIcon)

}
