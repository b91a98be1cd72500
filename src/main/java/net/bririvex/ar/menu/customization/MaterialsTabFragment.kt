/*
 * Hosts the materials tab, inflating its layout and holding the shared material editor. It also
 * defines a SeekBar helper that reports slider progress as a fraction through a listener built by
 * createProgressListener.
 */
package net.bririvex.ar.menu.customization

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.SeekBar
import androidx.fragment.app.Fragment
import net.bririvex.ar.R
import net.bririvex.ar.menu.MenuTabFragment

class MaterialsTabFragment : Fragment(), MenuTabFragment {

    lateinit var materialEditor: MaterialEditor

    override fun getTabTitle(context: Context): String = context.getString(R.string.materials)

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.materials_fragment, container, false)

        return view
    }

    /**
     * Divides raw progress by 100, so a slider at 50 reports 0.5; the fraction only reaches 0 to 1
     * if the bar's max is 100.
     */
    private fun SeekBar.onProgress(progressChangedAction: (Float) -> Unit) {
        this.setOnSeekBarChangeListener(createProgressListener { progress ->
            progressChangedAction(progress / 100f)
        })
    }

    /**
     * Only progress changes are forwarded, whether or not they came from the user; touch start and
     * stop are ignored.
     */
    private fun createProgressListener(function: (Int) -> Unit): SeekBar.OnSeekBarChangeListener {
        return object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                function(progress)
            }
            override fun onStartTrackingTouch(seekBar: SeekBar?) {}

            override fun onStopTrackingTouch(seekBar: SeekBar?) {}
        }
    }
}
