/*
 * Builds and shows three measuring dialogs with VWDialogBuilder, each attached to the caller's
 * FragmentManager. Two of them pass a listener interface from MeasureDialogInterfaces whose
 * @Positive and @Negative methods line up with the two buttons they set. The network dialog has a
 * single button and no listener interface.
 */
package net.bririvex.measuring.dialogs

import android.content.res.Resources
import androidx.fragment.app.FragmentManager
import net.bririvex.measuring.R
import net.bririvex.vwdialogmanager.VWDialogBuilder

class DialogComposer {
    /**
     * Shows a positive more-info button and a negative cancel button, matching the two annotated
     * methods of VssNotEnabledDialog; unlike the other two dialogs, it sets no tag.
     */
    fun showVssNotEnabledDialog(fragmentManager: FragmentManager, resources: Resources) {
        VWDialogBuilder()
            .setFragmentManager(fragmentManager)
            .setListenersInterface(MeasureDialogInterfaces.VssNotEnabledDialog::class.java)
            .setDialogTitle(resources.getString(R.string.filelist_vss_not_enabled_dialog_title))
            .setDialogMessage(resources.getString(R.string.filelist_vss_not_enabled_dialog_message))
            .setPositiveButtonTextId(R.string.dialog_more_info)
            .setNegativeButtonTextId(R.string.dialog_cancel)
            .show()

    }

    /**
     * Only a negative OK button is set and no listener interface is given, so the dialog just
     * informs the user; its tag is a fixed string.
     */
    fun showNetworkUnavailableDialog(fragmentManager: FragmentManager, resources: Resources) {
        VWDialogBuilder()
            .setFragmentManager(fragmentManager)
            .setDialogTag("internet_dialog_title")
            .setDialogTitle(resources.getString(R.string.internet_dialog_title))
            .setDialogMessage(resources.getString(R.string.internet_dialog_message))
            .setNegativeButtonTextId(R.string.internet_dialog_ok)
            .show()
    }

    fun showHeightModeSelectionDialog(fragmentManager: FragmentManager, resources: Resources) {
        VWDialogBuilder() //show height mode selection dialog
            .setFragmentManager(fragmentManager)
            .setListenersInterface(MeasureDialogInterfaces.HeightChoosingModeDialog::class.java)
            .setDialogTag("choose_height_mode_dialog")
            .setDialogTitleResId(R.string.measuring_choose_height_mode_dialog_name)
            .setDialogMessageResId(R.string.measuring_choose_height_mode_dialog_message)
            .setPositiveButtonTextId(R.string.measuring_choose_height_mode_dialog_use_ar_option)
            .setNegativeButtonTextId(R.string.measuring_choose_height_mode_dialog_enter_height_option)
            .show()
    }
}
