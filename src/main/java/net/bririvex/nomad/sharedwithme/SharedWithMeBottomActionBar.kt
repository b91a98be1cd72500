/*
 * Bottom action bar for shared-with-me items that adds an add-to-home or remove-from-home button
 * to the base bar. It inflates its layout and registers click listeners in init. The base listener
 * property is backed by a shared-with-me listener, whose mount and unmount checks decide the
 * button's icon and enabled state. Clicks on that button go to the listener, and all other buttons
 * fall back to the base class.
 */
package net.bririvex.nomad.sharedwithme

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView

import androidx.core.content.res.ResourcesCompat

import net.bririvex.nomad.R
import net.bririvex.nomad.filelist.BottomActionBar
import net.bririvex.nomad.filelist.BottomActionBar.BottomActionBarListener
import net.bririvex.nomad.sharedwithme.data.UISharedWithMeModel
import net.bririvex.nomad.sharedwithme.ui.SharedWithMeBottomActionBarListener

class SharedWithMeBottomActionBar(context: Context, attrs: AttributeSet) : BottomActionBar<UISharedWithMeModel>(context, attrs) {

    /**
     * Must be set through listener before any button is set up or clicked, or the lateinit access
     * throws.
     */
    private lateinit var sharedWithMeListener: SharedWithMeBottomActionBarListener

    init {
        inflate(context, R.layout.shared_with_me_bottom_bar, this)
        setClickListeners()
    }

    override var listener: BottomActionBarListener<UISharedWithMeModel>
        get() {
            return sharedWithMeListener
        }
        set(listener) {
            // Any listener that is not a SharedWithMeBottomActionBarListener makes this cast throw
            // ClassCastException.
            this.sharedWithMeListener = listener as SharedWithMeBottomActionBarListener
        }

    override fun setupButton(button: ImageView, selectedItems: List<UISharedWithMeModel>) {
        if(button.id == R.id.add_remove_from_home_action_item) {
            if(sharedWithMeListener.canMountItems(selectedItems)) {
                // Both branches use the same setup; setupMountingButton makes the icon choice.
                setupMountingButton(button, selectedItems as MutableList<UISharedWithMeModel>)
            } else if(sharedWithMeListener.canUnmountItems(selectedItems)) {
                setupMountingButton(button, selectedItems as MutableList<UISharedWithMeModel>)
            }
        }

        return super.setupButton(button, selectedItems)
    }

    override fun setClickListeners() {
        super.setClickListeners()
        findViewById<ImageView>(R.id.add_remove_from_home_action_item).setOnClickListener(this)
    }

    override fun executeActionForButton(button: View) {
        if(button.id == R.id.add_remove_from_home_action_item) {
            sharedWithMeListener.addOrRemoveFromHomeForSelected()
        } else {
            super.executeActionForButton(button)
        }
    }

    override fun isButtonEnabledForSelectedItems(item: Int, selectedItems: List<UISharedWithMeModel>): Boolean {
        if(item == R.id.add_remove_from_home_action_item) {
            return sharedWithMeListener.canMountItems(selectedItems) ||
                    sharedWithMeListener.canUnmountItems(selectedItems)
        }

        return super.isButtonEnabledForSelectedItems(item, selectedItems)
    }

    private fun setupMountingButton(button: ImageView, selectedItems: MutableList<UISharedWithMeModel>) {
        // The unmount check wins when both checks pass, so the remove icon is shown.
        val drawableId = if (sharedWithMeListener.canUnmountItems(selectedItems)) {
            R.drawable.ic_remove_from_home
        } else {
            R.drawable.ic_add_to_home
        }
        button.setImageDrawable(ResourcesCompat.getDrawable(context.resources, drawableId, null))
    }
}
