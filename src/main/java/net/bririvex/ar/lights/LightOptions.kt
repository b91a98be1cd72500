/*
 * Binds a container's seek bars, labels and sun switch to an Illuminator, so that moving a control
 * changes the scene lighting. setup reads the illuminator's data once and places each control at
 * the matching value. Only after that does it attach listeners, so initialization pushes nothing
 * back. Seek-bar progress goes to the illuminator as a raw value, while the labels show the
 * converted value. The sun switch updates the illuminator and also sets the enabled state of the
 * four intensity and temperature views, which can be used only while the sun is off.
 */
package net.bririvex.ar.lights

import android.animation.ArgbEvaluator
import android.content.res.ColorStateList
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.SeekBar
import android.widget.Switch
import android.widget.TextView
import net.bririvex.ar.R
import kotlin.math.roundToInt

/**
 * Provides interface for configuring light options.
 * Binds related UI controls ([lightIntensitySeekBar], [colorTemperatureTextView], [sunSwitch]) of [lightOptionsContainer]
 * with changes implemented in [illuminator]
 */
class LightOptions(
    private val illuminator: Illuminator,
    lightOptionsContainer: ViewGroup
) {

    /**
     * Resolved lazily, on first access, so each view lookup happens when setup first touches it
     * rather than at construction.
     */
    private val lightIntensitySeekBar by lazy { lightOptionsContainer.findViewById<SeekBar>(R.id.lightIntensitySeekBar) }
    private val lightIntensityTextView by lazy { lightOptionsContainer.findViewById<TextView>(R.id.lightIntensityTextView) }
    private val lightTemperatureSeekBar by lazy { lightOptionsContainer.findViewById<SeekBar>(R.id.lightTemperatureSeekBar) }
    private val colorTemperatureTextView by lazy { lightOptionsContainer.findViewById<TextView>(R.id.colorTemperatureTextView) }
    private val sunSwitch by lazy { lightOptionsContainer.findViewById<Switch>(R.id.sunSwitch) }

    /**
     * Initialize UI controls of [lightOptionsContainer] with information from [Illuminator.illuminationData]
     */
    fun setup() {
        val illuminationData = illuminator.illuminationData

        setupIntensity(illuminationData.lightIntensity)
        setupColorTemperature(illuminationData.colorTemperature)

        // Returns a callback that sets isEnabled on these four views to whatever Boolean it
        // receives.
        val disableDirectionalControls = enableLightControls(
            lightIntensityTextView, lightIntensitySeekBar,
            colorTemperatureTextView, lightTemperatureSeekBar
        )

        setupSunEnabled(sunSwitch, illuminationData.sunEnabled, disableDirectionalControls)
    }

    private fun setupSunEnabled(
        sunSwitch: Switch,
        sunEnabled: Boolean,
        enableDirectionalControls: (Boolean) -> Unit
    ) {
        // The checked state is set before the listener is attached, so setup itself never calls
        // switchSun; the four controls are enabled exactly when the switch is off.
        sunSwitch.isChecked = sunEnabled
        enableDirectionalControls(!sunSwitch.isChecked)
        sunSwitch.setOnCheckedChangeListener { _, isChecked ->
            illuminator.switchSun(isChecked)
            enableDirectionalControls(!isChecked)
        }
    }

    private fun enableLightControls(vararg views: View): (Boolean) -> Unit {
        return { enabled: Boolean -> views.forEach { it.isEnabled = enabled } }
    }

    private fun setupIntensity(currentLightIntensity: Float) {
        lightIntensityTextView.text = currentLightIntensity.toString()
        lightIntensitySeekBar.max = PROGRESS_MAX_VALUE
        // Progress is set before any listener exists, so the initial value is not forwarded to the
        // illuminator.
        lightIntensitySeekBar.progress = intensityToProgress(currentLightIntensity)

        // The label shows the converted, rounded intensity, while the illuminator receives the raw
        // progress and converts it itself.
        lightIntensitySeekBar.setOnSeekBarChangeListener(createSeekBarChangeListener { progress ->
            lightIntensityTextView.text = progressToIntensity(progress).roundToInt().toString()
            illuminator.changeLightIntensity(progress)
        })
    }

    private fun setupColorTemperature(currentColorTemperature: Float) {
        colorTemperatureTextView.text = currentColorTemperature.toString()
        lightTemperatureSeekBar.max = PROGRESS_MAX_VALUE
        lightTemperatureSeekBar.progress = colorTemperatureToProgress(currentColorTemperature)

        lightTemperatureSeekBar.setOnSeekBarChangeListener(createSeekBarChangeListener { progress ->
            val tintColor = ArgbEvaluator().evaluate(progress / 1000F, Color.RED, Color.WHITE) as Int
            val tintList = ColorStateList.valueOf(tintColor)
            lightTemperatureSeekBar.progressTintList = tintList
            colorTemperatureTextView.text = progressToColorTemperature(progress).roundToInt().toString()
            illuminator.changeLightColorTemperature(progress)
        })
    }

    private fun createSeekBarChangeListener(onProgressChangedAction: (progress: Int) -> (Unit)) =
        object : SeekBar.OnSeekBarChangeListener {
            // Runs for user drags and programmatic progress changes alike, because fromUser is
            // ignored.
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                onProgressChangedAction(progress)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {

            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {

            }

        }


}
