/*
 * Abstract fragment that shows a ViewPager of tour items above a row of dot indicators, one
 * ImageView per item, plus optional primary and secondary buttons. Which dot is selected is kept
 * only as a view tag (PREVIOUS_DOT_TAG) on one dot, and previousDotIndex finds it by scanning the
 * dots. onStart adds the dots once, then builds the adapter and page listener, moves to the tagged
 * page and wires the buttons. onStop detaches the adapter and listeners.
 * onTourButtonsClickListener must be assigned before any button is clicked.
 */
package net.bririvex.nomad.tour

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import net.bririvex.nomad.R
import net.bririvex.utils.extensions.findViewById
import net.bririvex.widgets.changeDrawableAnimated

abstract class TourFragment : Fragment() {

    abstract val fragmentTourLayoutId: Int
    abstract val items: List<TourItem>
    abstract val textForPrimaryActionButton: String
    abstract val textForSecondaryActionButton: String
    lateinit var onTourButtonsClickListener: OnTourButtonsClickListener

    private val selectedDotDrawable by lazy {
        ContextCompat.getDrawable(requireContext(), R.drawable.ic_circle_full)
    }

    private val notSelectedDotDrawable by lazy {
        ContextCompat.getDrawable(requireContext(), R.drawable.ic_circle_hollow)
    }

    /**
     * Scans the dots for the first one carrying the tag. For example, if child 2 is tagged, index
     * is 3 after reading it, so 2 is returned. With no dots or no tagged dot the result is 0.
     */
    var previousDotIndex: Int
        get() {
            val viewPager = viewPagerDots
            var index = 0
            val itemsCount = viewPager.childCount
            if (itemsCount <= 0) {
                return index
            }
            do {
                val child = viewPager.getChildAt(index++)

                if (child.tag == PREVIOUS_DOT_TAG) {
                    return index - 1
                }
            } while (index < itemsCount)
            return 0
        }
        set(index) {
            // The old dot loses its tag, so the getter returns this index. The pager is then
            // rebuilt so it shows that page.
            previousDot.tag = null
            viewPagerDots.getChildAt(index).tag = PREVIOUS_DOT_TAG
            // Clearing first keeps a single listener, because setupViewPager adds a new one each
            // time it runs.
            findViewById<ViewPager>(R.id.tourViewPager).clearOnPageChangeListeners()
            setupViewPager()
        }

    private val previousDot: ImageView
        get() = viewPagerDots.getChildAt(previousDotIndex) as ImageView

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(fragmentTourLayoutId, container, false)
    }

    override fun onStart() {
        super.onStart()
        // The dots must exist before setupViewPager, which reads previousDotIndex and redraws
        // every dot.
        addDotsIfNecessary()
        setupViewPager()
        setupPrimaryActionButton()
        setupSecondaryActionButton()
    }

    override fun onStop() {
        super.onStop()
        val viewPager = findViewById<ViewPager>(R.id.tourViewPager)
        // The dots stay in place, so their tag carries the current page over to the next onStart.
        viewPager.adapter = null
        viewPager.clearOnPageChangeListeners()
    }

    private fun addDotsIfNecessary() {
        val viewPager = viewPagerDots
        // On a restart the dots already exist; skipping keeps the row from doubling and keeps the
        // tag.
        if (viewPager.childCount != 0) return

        val itemsCount = items.size
        if (itemsCount <= 0) return
        var i = 0
        do {
            val dots = layoutInflater.inflate(R.layout.tour_dot, null) as ImageView
            val texManager = dots
            // Despite its name, this is the dot's width and height.
            val margin = resources.getDimensionPixelSize(R.dimen.tour_dots_size)
            val lp = LinearLayout.LayoutParams(margin, margin)

            val marginResult = calculateDotMargin()

            lp.setMargins(marginResult, 0, marginResult, 0)

            viewPager.addView(texManager, i, lp)
        } while (++i < itemsCount)
    }

    /**
     * getDimension returns pixels. For example, 24f at density 3.0 gives 8, which setMargins then
     * applies as pixels on the left and right.
     */
    private fun calculateDotMargin(): Int {
        val px = resources.getDimension(R.dimen.tour_dot_margin)
        val density = resources.displayMetrics.density
        return (px / density).toInt()
    }

    private fun setupViewPager() {
        val tourViewPager =
            findViewById<ViewPager>(R.id.tourViewPager)

        // Each call builds a fresh adapter over the current items.
        val tourPagerAdapter = TourPagerAdapter(requireContext(), this.items)
        tourViewPager.adapter = tourPagerAdapter

        tourViewPager.addOnPageChangeListener(object: ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {
            }

            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {
            }

            override fun onPageSelected(position: Int) {

                // Dots were added at the same index as their item, so the page position picks its
                // dot directly.
                val selectedDot = getDotForPosition(position)
                animateDotsTransition(selectedDot = selectedDot)
            }
        })

        // Returns to the page whose dot is tagged, or page 0 when none is tagged.
        tourViewPager.currentItem = previousDotIndex

        // Every dot goes hollow and then only the tagged one is filled, so exactly one dot shows
        // as selected.
        setAllDotsNotSelected()
        previousDot.changeDrawableAnimated(selectedDotDrawable!!)
    }

    private fun setAllDotsNotSelected() {
        val viewPager = this.viewPagerDots
        val itemsCount = viewPager.childCount
        if (itemsCount <= 0) return

        var index = 0
        do {
            (viewPager.getChildAt(index++) as ImageView)
                .changeDrawableAnimated(notSelectedDotDrawable!!)
        } while (index < itemsCount)
    }

    private fun getDotForPosition(position: Int) =
        viewPagerDots.getChildAt(position) as ImageView

    private val viewPagerDots: ViewGroup
        get() = findViewById(R.id.viewPagerCountDots)

    private fun animateDotsTransition(selectedDot: ImageView) {
        // In the block, the old dot is untagged before the new dot is tagged. In the other order,
        // previousDot could find the new dot first and reset it instead.
        selectedDot.changeDrawableAnimated(selectedDotDrawable!!) {
            setupPreviousDot()
            selectedDot.tag = PREVIOUS_DOT_TAG
        }
    }

    private fun setupPreviousDot(): ImageView {
        with(previousDot) {
            this.tag = null
            // Set directly, without animation.
            this.setImageDrawable(notSelectedDotDrawable)
            return this
        }
    }

    private fun setupSecondaryActionButton() {
        // The view or the button may be absent, and then the text and click setup are skipped.
        val actionButton: Button? = view?.findViewById(R.id.secondaryActionButton)
        actionButton?.text = textForSecondaryActionButton
        actionButton?.setOnClickListener {
            // This throws if onTourButtonsClickListener was never assigned.
            onTourButtonsClickListener.onSecondaryActionButtonClicked()
        }
    }

    private fun setupPrimaryActionButton() {
        val actionButton: Button? = view?.findViewById(R.id.primaryActionButton)
        actionButton?.text = textForPrimaryActionButton
        actionButton?.setOnClickListener {
            onTourButtonsClickListener.onPrimaryActionButtonClicked()
        }
    }

    companion object {
        const val PREVIOUS_DOT_TAG = "Selected"
    }
}
