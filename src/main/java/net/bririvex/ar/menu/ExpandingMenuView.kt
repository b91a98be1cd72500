/*
 * Base class for a collapsible tabbed menu. Subclasses supply the toggle button, the ViewPager and
 * the icon shown while collapsed. setup() attaches the click handler and ties the TabLayout to the
 * pager. enable() only shows and enables the button, so both are needed. Each click flips
 * isMenuOpen, animates the height of R.id.menuLayout between 0 and menuHeight, and swaps the
 * button icon.
 */
package net.bririvex.ar.menu

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.viewpager.widget.ViewPager

import com.google.android.material.tabs.TabLayout

import net.bririvex.ar.R
import net.bririvex.ar.utils.createChangeDrawableFadeOutAnimator
import net.bririvex.ar.utils.createFadeInAnimator
import net.bririvex.ar.utils.createHeightAnimator
import net.bririvex.ar.utils.playParallelAnimators
import net.bririvex.ar.utils.playSequentialAnimators

/**
 *  Base class for views that can be expanded
 */
abstract class ExpandingMenuView(context: Context, attrs: AttributeSet)
    : ConstraintLayout(context, attrs) {

    var isMenuOpen = false
        private set

    /**
     * Uses the menu layout's context; it is evaluated once, on the first show or hide.
     */
    private val menuHeight by lazy { getMenuHeight(viewGroup.context) }
    private val viewGroup: ViewGroup
        get() = findViewById(R.id.menuLayout)
    val tabLayout : TabLayout get() = findViewById(R.id.tabLayout)
    abstract val expandingButton : ImageView
    abstract val viewPager : ViewPager
    /**
     * Drawable restored on the button when the menu collapses; while open, the button shows
     * ic_expand_more.
     */
    abstract val buttonDrawableId : Int

    fun enable() {
        expandingButton.apply {
            visibility = View.VISIBLE
            isEnabled = true
        }
    }

    /**
     * Set up the ExpandingView
     * Set the expanding button's click listener, setup ViewPager and TabLayout
     */
    open fun setup(){
        expandingButton.setOnClickListener { toggleMenu() }
        val color = ContextCompat.getColor(context,R.color.VWVersionColor )
        // Tabs are built from the pager adapter's page titles, for example
        // MenuPagerAdapter.getPageTitle.
        tabLayout.setupWithViewPager(viewPager)
        tabLayout.setSelectedTabIndicatorColor(color)
    }

    private fun toggleMenu(){
        if (isMenuOpen) {
            hideMenu()
        } else {
            showMenu()
        }
    }

    /**
     * Expand the menu
     */
    private fun showMenu(){
        // No start or end listeners are passed here, so the button stays clickable while the
        // height and icon animations run.
        isMenuOpen = true
        val heightAnimator = createHeightAnimator(viewGroup,
                0,
                menuHeight)
        playParallelAnimators(null, listOf(heightAnimator), null)

        val arrowSwitch = createChangeDrawableFadeOutAnimator(expandingButton,
                R.drawable.ic_expand_more)
        val reverseArrowSwitch = createFadeInAnimator(expandingButton)
        playSequentialAnimators(null, listOf(arrowSwitch, reverseArrowSwitch), null)
    }

    /**
     * Collapse the menu
     */
    fun hideMenu(){

        // Public, so outside code can collapse the menu; calling it while already closed still
        // animates from menuHeight down to 0.
        isMenuOpen = false
        val heightAnimator = createHeightAnimator(viewGroup, menuHeight, 0)
        playParallelAnimators(null, listOf(heightAnimator), null)

        val arrowSwitch = createChangeDrawableFadeOutAnimator(expandingButton,
                buttonDrawableId)
        val reverseArrowSwitch = createFadeInAnimator(expandingButton)
        playSequentialAnimators(null, listOf(arrowSwitch, reverseArrowSwitch), null)

    }

}
