/*
 * Configures the polygon AR screen and creates its view model. On every resume it switches the AR
 * session to find both horizontal and vertical planes. It initializes the view model only when
 * shouldInitializeViewModel is true.
 */
package net.bririvex.measuring.ar.polygons.ui

import androidx.lifecycle.ViewModelProviders
import com.google.ar.core.Config
import net.bririvex.measuring.ar.base.ui.MeasureFragment
import net.bririvex.measuring.ar.polygons.presenter.MeasurePolygonsViewModel

class MeasurePolygonsFragment : MeasureFragment() {

    override fun onResume() {
        super.onResume()
        // With no session yet, config is null and nothing is reconfigured.
        val config = arSceneView.session?.config
        config?.planeFindingMode = Config.PlaneFindingMode.HORIZONTAL_AND_VERTICAL
        config?.let { arSceneView.session?.configure(it) }
    }

    override fun createViewModel(): MeasurePolygonsViewModel =
        ViewModelProviders.of(this).get(MeasurePolygonsViewModel::class.java).also { viewModel ->
            if (shouldInitializeViewModel) {
                viewModel.init(
                    arPlatformObjects = createArPlatformContainer(),
                    provideScreenSize = { arSceneView.width to arSceneView.height },
                    provideCurrentFrame = { arSceneView.arFrame!! },
                    provideSurfaceView = { arSceneView.renderer?.surfaceView }
                )
            }
        }
}
