/*
 * Sets up an expanding menu view with a layers icon, its view pager and its menu button. After the
 * base setup, it hides and disables that button.
 */
package net.bririvex.ar.menu.visibilities

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import androidx.viewpager.widget.ViewPager
import net.bririvex.ar.R
import net.bririvex.ar.menu.ExpandingMenuView

class VisibilitiesContainer(context: Context, attrs: AttributeSet) :
    ExpandingMenuView(context, attrs) {

    override val buttonDrawableId: Int
        get() = R.drawable.ic_layers

    override val viewPager: ViewPager
        get() = findViewById(R.id.visibilitiesViewPager)

    override val expandingButton: ImageView
        get() = findViewById(R.id.menuButton)

    /**
     * This runs after super.setup, so these two settings are the last ones applied to the button.
     */
    override fun setup() {
        super.setup()
        expandingButton.visibility = View.INVISIBLE
        expandingButton.isEnabled = false
    }
}
