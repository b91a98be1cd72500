/*
 * Hosts the AR scene for a model whose path comes from the launching intent, and implements the
 * View callbacks that the presenter drives. Loading runs through onUnzippingStarted, which creates
 * the progress dialog, then onSceneLoadingStarted and onModelRenderingStarted, which change its
 * text, and then onModelRenderingFinished, which dismisses it and turns on plane detection. After
 * placement, showModelPlaced builds the decoration tabs and enables the menus. setSelectionMode
 * then switches between the decoration panel and the normal controls. The back button closes open
 * panels or an active recording before it leaves the screen.
 */
package net.bririvex.ar

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup
import android.widget.Chronometer
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import net.bririvex.ar.bridge.ResourceProvider
import net.bririvex.ar.ecs.systems.IlluminationSystem
import net.bririvex.ar.lights.Illuminator
import net.bririvex.ar.lights.LightOptions
import net.bririvex.ar.lights.parsedlights.AddLightsListener
import net.bririvex.ar.lights.parsedlights.OnSwitchLightListener
import net.bririvex.ar.menu.BottomControlsContainer
import net.bririvex.ar.menu.MenuPagerAdapter
import net.bririvex.ar.menu.MenuTabFragment
import net.bririvex.ar.menu.customization.ColorsTabFragment
import net.bririvex.ar.menu.customization.DecorationContainer
import net.bririvex.ar.menu.customization.MaterialEditor
import net.bririvex.ar.menu.customization.MaterialsTabFragment
import net.bririvex.ar.menu.customization.TexturesTabFragment
import net.bririvex.ar.menu.presenters.LayersPresenter
import net.bririvex.ar.menu.visibilities.LayersTabFragment
import net.bririvex.ar.menu.visibilities.VisibilitiesContainer
import net.bririvex.ar.nodes.ModelNode
import net.bririvex.ar.screencapture.IconTouchListener
import net.bririvex.ar.screencapture.ScreenCaptureContainer
import net.bririvex.ar.screencapture.ScreenCaptureMode

class SceneformActivity : AppCompatActivity(), View {

    private val uploadAction = ResourceProvider.uploadAction
    /**
     * Built at construction, before onCreate, with this activity already set as its view; layout
     * views exist only after setContentView runs in onCreate.
     */
    private val sceneformPresenter: Presenter = SceneformPresenter(LayersPresenter(), uploadAction).apply { setView(this@SceneformActivity) }
    /**
     * Lazy lookups like this one are resolved on first use, so they must not be touched before
     * setContentView.
     */
    private val arFragment by lazy { supportFragmentManager.findFragmentById(R.id.arFragment) as VwArFragment }
    private val lightOptions by lazy {
        LightOptions(sceneformPresenter as Illuminator, findViewById<ViewGroup>(R.id.lightOptionsContainer))
    }
    private val loadingDialogTextView by lazy {
        loadingDialog.findViewById<TextView>(R.id.loadingDialogTextView)
    }
    private val materialEditor by lazy { MaterialEditor(sceneformPresenter.systemsCoordinator) }
    private val visibilitiesContainer by lazy { findViewById<VisibilitiesContainer>(R.id.visibilitiesContainer) }
    private val decorationContainer by lazy { findViewById<DecorationContainer>(R.id.decorationUIContainer) }
    /**
     * A getter rather than lazy, so the view is looked up again on every access.
     */
    private val controlsContainer
        get() = findViewById<BottomControlsContainer>(R.id.controlsContainer)

    /**
     * Assigned only in createLoadingDialog, reached through onUnzippingStarted. The other loading
     * callbacks read it, so any of them running first throws UninitializedPropertyAccessException.
     */
    private lateinit var loadingDialog: androidx.appcompat.app.AlertDialog

    companion object {
        /**
         * Matches the single layers tab that setupMenu places in the visibilities pager.
         */
        private const val FRAGMENTS_IN_MENU_COUNT = 1
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sceneform)
        // When recording is off, the capture container is hidden and no touch listener is
        // attached.
        setScreenCaptureEnabled(ResourceProvider.isRecordingEnabled)

        // null when the extra is absent; passed to the presenter unchanged.
        val modelPath = intent.getStringExtra("filePath")

        sceneformPresenter.setupScene(modelPath, this)
    }

    override fun onStart() {
        super.onStart()
        // Runs on every onStart, not only the first.
        sceneformPresenter.setupMenuDetails()
    }

    override fun onStop() {
        super.onStop()
        // Leaving the screen while recording runs the same capture action as the capture button.
        if (sceneformPresenter.isRecordingVideo()) {
            makeScreenshotOrVideo()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // isFinishing is false for a destroy caused by a configuration change, so the AR session
        // is closed only on a real finish; the session itself may be null.
        if (isFinishing) {
            arFragment.arSceneView.session?.close()
        }
    }

    override fun onBackPressed() {
        // Only the first matching case runs per press. For example, with the controls and
        // visibilities menus both open, one press closes only the controls menu.
        when {
            controlsContainer.isMenuOpen -> controlsContainer.hideMenu()
            visibilitiesContainer.isMenuOpen -> visibilitiesContainer.hideMenu()
            decorationContainer.isMenuOpen -> decorationContainer.hideMenu()
            sceneformPresenter.isRecordingVideo() -> makeScreenshotOrVideo()
            else -> {
                // The presenter is cleaned up before super finishes the activity.
                sceneformPresenter.cleanup()
                super.onBackPressed()
            }
        }
    }

    override fun showTooManyObjectsDialog(showFullModelAction: () -> Unit, showReducedModelAction: () -> Unit) {
        AlertDialog.Builder(this).apply {
            setMessage(getString(R.string.ar_objects_count_warning_message))
            setNegativeButton(getString(R.string.ar_objects_count_warning_open_anyway)) { _, _ ->
                showFullModelAction.invoke()
            }
            setPositiveButton(getString(R.string.ar_objects_count_warning_open_subset_of_objects)) { _, _ ->
                showReducedModelAction.invoke()
            }
            // Not cancelable, so the user has to pick one of the two buttons: negative opens the
            // full model, positive the reduced one.
            setCancelable(false)
            create().show()
        }
    }

    override fun provideVwFragment() = arFragment

    override fun setupMenu(classes: ArrayList<String>) {
        val layersTabFragment = createLayersFragment()
        val menuTabFragments = listOf(layersTabFragment)

        visibilitiesContainer.viewPager.apply {
            offscreenPageLimit = FRAGMENTS_IN_MENU_COUNT
            // offscreenPageLimit is set before the adapter, so the pager keeps that many
            // neighbouring pages alive.
            adapter = MenuPagerAdapter(menuTabFragments, supportFragmentManager, this@SceneformActivity)
        }

        visibilitiesContainer.setup()
    }

    /**
     * If the pager has no adapter yet, or it is not an AddLightsListener, the lights are silently
     * dropped.
     */
    override fun addLightsToFragment(lightsData: MutableList<IlluminationSystem.LightData>, switchLightListener: OnSwitchLightListener) {
        (visibilitiesContainer.viewPager.adapter as? AddLightsListener)?.addLightsToLightsFragment(lightsData, switchLightListener)
    }

    override fun onDetectedPlaneShowToast() {
        val message = getString(R.string.ar_tap_on_detected_plane_toast_message)
        showCustomToast(message)
    }

    override fun showScaleChanged(scale: Float) {
        val scaleText = findViewById<TextView>(R.id.scaleView)
        // toInt truncates, so 1.25 shows 125 but 0.999 shows 99.
        val scaleTextPercent = (scale * 100).toInt()
        scaleText.text = getString(R.string.ar_scale_percent, scaleTextPercent)
    }

    override fun showModelPlaced() {
        trackMetric()
        // Resets the label to 100 percent for the freshly placed model.
        showScaleChanged(1f)
        setupDecorationView()
        visibilitiesContainer.enable()
        controlsContainer.enable()
        lightOptions.setup()
        // Plane renderables are switched on in onModelRenderingFinished and off again once the
        // model is placed.
        arFragment.disablePlaneDetectionRenderables()
    }

    override fun setSelectionMode(selectionModeEnabled: Boolean, node: ModelNode) {
        if (selectionModeEnabled) {
            decorationContainer.visibility = android.view.View.VISIBLE
            visibilitiesContainer.visibility = android.view.View.INVISIBLE
            controlsContainer.visibility = android.view.View.INVISIBLE
            // Only the entering branch updates the editor's target; leaving selection keeps the
            // last objectId.
            materialEditor.objectId = node.name
        } else {
            decorationContainer.visibility = android.view.View.INVISIBLE
            visibilitiesContainer.visibility = android.view.View.VISIBLE
            controlsContainer.visibility = android.view.View.VISIBLE
        }
    }

    override fun animateCreatingScreenshot() {
        controlsContainer.animateCreatingScreenshot()
    }

    override fun animateTogglingVideoIcons() {
        controlsContainer.animateTogglingVideoIcons(findViewById<Chronometer>(R.id.chronometer))
    }

    override fun animateSwitchingScreenCaptureMode(screenCaptureMode: ScreenCaptureMode) {
        controlsContainer.animateSwitchingScreenCaptureMode(screenCaptureMode)
    }

    override fun showFileSavedToast(fileName: String) {
        val message = getString(R.string.ar_saved_screenshot_toast_message, fileName)
        showCustomToast(message)
    }

    override fun onModelRenderingFinished() {
        loadingDialog.dismiss()
        // The dialog is dismissed before plane rendering is enabled and before the presenter
        // registers its plane listener.
        arFragment.enablePlaneDetectionRenderables()
        sceneformPresenter.setupOnDetectedPlaneListener()
    }

    override fun onModelRenderingStarted() {
        // Safe call, since findViewById on the dialog can return null.
        loadingDialogTextView?.text = getString(R.string.ar_preparing_scene)
    }

    override fun onSceneLoadingStarted() {
        loadingDialogTextView?.text = getString(R.string.ar_extracting_geometry)
    }

    override fun onUnzippingStarted() {
        // Each call builds and shows a fresh dialog and reassigns loadingDialog.
        createLoadingDialog()
        loadingDialogTextView?.text = getString(R.string.ar_unzipping_model)
    }

    private fun setupDecorationView() {
        val colorsTabFragment = createColorsTabFragment(materialEditor)
        val texturesTabFragment = createTexturesTabFragment(materialEditor)
        val materialsTabFragment = createMaterialsTabFragment(materialEditor)
        val menuTabFragments = listOf<MenuTabFragment>(
                colorsTabFragment,
                texturesTabFragment,
                materialsTabFragment
        )

        // All three tabs share one MaterialEditor, so the objectId set in setSelectionMode applies
        // to colors, textures and materials alike.
        decorationContainer.viewPager.adapter = MenuPagerAdapter(menuTabFragments, supportFragmentManager, this)

        decorationContainer.setup()
    }

    private fun trackMetric() {
        val metricsProvider = ResourceProvider.arMetricsProvider
        // Sent once per showModelPlaced call, using the provider's own model-placed tag.
        metricsProvider.trackUserActionAr(metricsProvider.modelPlacedTag)
    }

    private fun setScreenCaptureEnabled(enabled: Boolean) {
        val screenCaptureContainer = findViewById<ScreenCaptureContainer>(R.id.screenCaptureContainer)
        // GONE rather than INVISIBLE, so the hidden container takes no layout space.
        screenCaptureContainer.visibility = if (enabled) android.view.View.VISIBLE else android.view.View.GONE
        if (enabled) {
            setOnTouchListenerToCaptureButtons(screenCaptureContainer)
        }
    }

    private fun setOnTouchListenerToCaptureButtons(screenCaptureContainer: ScreenCaptureContainer) {
        // The first action captures or toggles recording, and the second switches the capture
        // mode; both go to the presenter.
        val iconTouchListener = IconTouchListener(
                { makeScreenshotOrVideo() },
                { sceneformPresenter.switchScreenCaptureMode() },
                resources.displayMetrics.density
        )
        screenCaptureContainer.setOnTouchListenerToCaptureButtons(iconTouchListener)
    }

    private fun createLayersFragment(): LayersTabFragment =
            LayersTabFragment().also { it.setLayersSystem(sceneformPresenter.systemsCoordinator.layersSystem) }

    private fun createTexturesTabFragment(materialEditor: MaterialEditor) =
            TexturesTabFragment().also { it.materialEditor = materialEditor }

    private fun createMaterialsTabFragment(materialEditor: MaterialEditor) =
            MaterialsTabFragment().also { it.materialEditor = materialEditor }

    private fun createColorsTabFragment(materialEditor: MaterialEditor) =
            ColorsTabFragment().also { it.materialEditor = materialEditor }

    private fun makeScreenshotOrVideo() {
        // The scene view is passed so the presenter can capture from it.
        sceneformPresenter.makeScreenshotOrVideo(arFragment.arSceneView)
    }

    private fun createLoadingDialog() {
        // Not cancelable, so neither back nor an outside touch can close it; only
        // onModelRenderingFinished dismisses it.
        val builder = androidx.appcompat.app.AlertDialog.Builder(this@SceneformActivity)
                .setCancelable(false)
                .setView(R.layout.layout_loading_dialog)

        loadingDialog = builder.create()

        // A transparent window background leaves only the inflated layout visible.
        loadingDialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        loadingDialog.show()
    }

    private fun showCustomToast(message: String) {
        // If the activity has no such container, root is null and inflate returns the inflated
        // layout itself.
        val layout = layoutInflater.inflate(R.layout.custom_toast, findViewById<ViewGroup>(R.id.custom_toast_container)) as ViewGroup
        val text = layout.findViewById<TextView>(R.id.text)
        text.text = message

        with(Toast(applicationContext)) {
            // Anchored at the bottom with a vertical offset of 200 pixels.
            setGravity(Gravity.BOTTOM, 0, 200)
            duration = Toast.LENGTH_LONG
            view = layout
            show()
        }
    }
}
