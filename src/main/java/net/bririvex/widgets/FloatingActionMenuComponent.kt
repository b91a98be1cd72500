/*
 * Drives a floating action menu that is reached only through a weakly held communicator, so each
 * operation does nothing once the communicator is gone or its menu is null. Callers run init once
 * to attach one click listener to the FloatingActionButton children and install the icon
 * animation. They then call setup whenever state changes, to reset visibility, set the label and
 * enable four buttons by id. onActionMenuClicked toggles the menu, and the optional overlay is
 * shown and hidden along with it.
 */
package net.bririvex.widgets

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.view.View
import android.view.animation.OvershootInterpolator
import com.github.clans.fab.FloatingActionButton
import com.github.clans.fab.FloatingActionMenu
import java.lang.ref.WeakReference

/**
 * Subclasses supply the menu icon, the handler for child button clicks and the action run when the
 * main button is pressed while the menu is open.
 */
abstract class FloatingActionMenuComponent(
    communicator: Communicator,
    private val overlay: View?
) {

    interface Communicator {
        val floatingActionMenu: FloatingActionMenu?
    }

    interface MeasureEntryFABCommunicator : Communicator {
        fun showCreateFolderDialog()
        fun startMeasurementActivity()
    }

    interface ViewMeasureFABCommunicator : Communicator {
        fun exportMeasurementAsVwx()
        fun exportMeasurementAsPdf()
        fun exportMeasurementAsPhoto()
    }

    interface FileListFABCommunicator : Communicator {
        fun showCreateFolderDialog()
        fun startCameraActivity()
        fun startBarcodeScannerActivity()
        fun startPhotogrammetryActivity()
    }

    /**
     * Held weakly so this component does not keep the communicator alive; after collection get()
     * yields null, which every helper treats as having no menu.
     */
    protected val communicatorRef = WeakReference(communicator)

    private data class ScaleAnimators(
        val outX: ObjectAnimator,
        val outY: ObjectAnimator,
        val inX: ObjectAnimator,
        val inY: ObjectAnimator
    )

    protected val plusFABId = -1
    abstract val actionMenuDrawableRes: Int
    abstract fun onClickListenerInit(): (View) -> Unit
    abstract fun actionMenuClickAction()

    protected fun getFloatingActionMenu(): FloatingActionMenu? = communicatorRef.get()?.floatingActionMenu

    open fun setup(
        mainButtonText: String,
        shouldHide: Boolean,
        canCreateFolder: Boolean,
        canStartPhotogrammetry: Boolean,
        canScanBarcode: Boolean,
        canUploadPhoto: Boolean
    ) {
        // Closing first resets any open menu and its overlay; hiding then happens without
        // animation, while showing animates.
        closeActionMenu()
        if (shouldHide) {
            hideActionMenu()
        } else {
            showActionMenu()
        }
        getFloatingActionMenu()?.menuButtonLabelText = mainButtonText
        setCreateFolderButtonEnabled(canCreateFolder)
        setPhotogrammetryButtonEnabled(canStartPhotogrammetry)
        setScanBarcodeButtonEnabled(canScanBarcode)
        setUploadPhotoButtonEnabled(canUploadPhoto)
    }

    /**
     * Needs the menu to exist already: if it is null, both steps return without effect and nothing
     * retries them later.
     */
    fun init() {
        setupOnClickListeners()
        setActionMenuIconToggleAnimation()
    }

    fun showActionMenu() { getFloatingActionMenu()?.showMenu(true) }
    fun hideActionMenu() { getFloatingActionMenu()?.hideMenu(false) }

    fun closeActionMenu() {
        //Close Floating Action Menu
        getFloatingActionMenu()?.close(true)
        //Hide Overlay
        overlay?.hideAnimated()
    }

    fun onActionMenuClicked() {
        getFloatingActionMenu()?.let {
            if (it.isOpened) {
                // The subclass action runs before closing, so it still sees the menu as open.
                actionMenuClickAction()
                closeActionMenu()
            } else {
                openActionMenu()
            }
        }
    }

    private fun setCreateFolderButtonEnabled(isEnabled: Boolean) {
        getFloatingActionMenu()?.findViewById<View>(R.id.filelist_fab_create_folder)?.isEnabled = isEnabled
    }

    private fun setPhotogrammetryButtonEnabled(isEnabled: Boolean) {
        getFloatingActionMenu()?.findViewById<View>(R.id.filelist_start_photogrammetry)?.isEnabled = isEnabled
    }

    private fun setScanBarcodeButtonEnabled(isEnabled: Boolean) {
        getFloatingActionMenu()?.findViewById<View>(R.id.filelist_fab_scan_barcode)?.isEnabled = isEnabled
    }

    private fun setUploadPhotoButtonEnabled(isEnabled: Boolean) {
        getFloatingActionMenu()?.findViewById<View>(R.id.filelist_fab_upload_photo)?.isEnabled = isEnabled
    }

    private fun setupOnClickListeners() {
        val actionMenu = getFloatingActionMenu() ?: return

        // One listener instance is shared by every button, so the handler must tell buttons apart
        // by the view it receives.
        val clickListener = onClickListenerInit()

        //Set onClickListener for every Floating Action Button
        (0 until actionMenu.childCount)
            .filter { actionMenu.getChildAt(it) is FloatingActionButton }
            .forEach {
                val fab = actionMenu.getChildAt(it)
                fab.setOnClickListener { view ->
                    clickListener(view)
                }
            }

        //Clicking the overlay closes the menu
        overlay?.setOnClickListener { closeActionMenu() }
    }

    private fun openActionMenu() {
        getFloatingActionMenu()?.open(true)
        overlay?.showAnimated()
    }

    private fun onActionMenuAnimationStart() {
        getFloatingActionMenu()?.let {
            // Chooses the icon from isOpened as read when the scale-in starts: ic_add while the
            // menu reports open, the subclass icon otherwise.
            val iconRes = if (it.isOpened) R.drawable.ic_add else actionMenuDrawableRes
            it.menuIconView.setImageResource(iconRes)
        }
    }

    private fun setActionMenuIconToggleAnimation() {
        getFloatingActionMenu()?.let {
            val animators = initializeScaleAnimators(it)
            val animator = AnimatorSet()
            // X and Y shrink together over 50 ms, then grow together over 150 ms after the shrink
            // ends, so the icon goes from 100% to 20% and back in about 200 ms. The overshoot
            // interpolator lets it briefly pass full size.
            animator.play(animators.outX).with(animators.outY)
            animator.play(animators.inX).with(animators.inY).after(animators.outX)
            animator.interpolator = OvershootInterpolator(2f)
            it.setIconToggleAnimatorSet(animator)
        }
    }

    private fun initializeScaleAnimators(actionMenu: FloatingActionMenu): ScaleAnimators {
        val scaleOutX = ObjectAnimator
            .ofFloat(actionMenu.menuIconView, "scaleX", 1.0f, 0.2f)
            .apply { duration = 50 }

        val scaleOutY = ObjectAnimator
            .ofFloat(actionMenu.menuIconView, "scaleY", 1.0f, 0.2f)
            .apply { duration = 50 }

        val scaleInX = ObjectAnimator
            .ofFloat(actionMenu.menuIconView, "scaleX", 0.2f, 1.0f)
            .apply { duration = 150 }
            .apply { addListener(object : AnimatorListenerAdapter() {
                // Only scaleInX carries this listener, so the icon swap happens once per toggle,
                // at the smallest scale, where it is least visible.
                override fun onAnimationStart(animation: Animator) {
                    onActionMenuAnimationStart()
                }
            })
        }

        val scaleInY = ObjectAnimator
            .ofFloat(actionMenu.menuIconView, "scaleY", 0.2f, 1.0f)
            .apply { duration = 150 }

        return ScaleAnimators(scaleOutX, scaleOutY, scaleInX, scaleInY)
    }
}
