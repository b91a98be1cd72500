/*
 * Provides the room view model for the AR measuring screen and limits ARCore plane finding to
 * horizontal planes each time the fragment resumes.
 */
package net.bririvex.measuring.ar.room.ui

import androidx.lifecycle.ViewModelProviders
import net.bririvex.measuring.ar.base.ui.MeasureFragment
import net.bririvex.measuring.ar.room.presenter.MeasureRoomViewModel

class MeasureRoomFragment : MeasureFragment() {
    override fun createViewModel(): MeasureRoomViewModel {
        val viewModel = ViewModelProviders.of(this).get(MeasureRoomViewModel::class.java)
        if(shouldInitializeViewModel) {
            // The view model is shared per fragment and only initialized when
            // shouldInitializeViewModel is set. The lambdas read the view's size, the current
            // frame and the surface view at call time, and a missing frame makes the !! throw.
            viewModel.init(createArPlatformContainer(),
                    { arSceneView.width to arSceneView.height },
                    { arSceneView.arFrame!! },
                    { arSceneView.renderer?.surfaceView })
        }

        return viewModel
    }

    override fun onResume() {
        super.onResume()
        // With no session, config is null and the safe call skips configure.
        val config = arSceneView.session?.config?.apply {
            planeFindingMode = com.google.ar.core.Config.PlaneFindingMode.HORIZONTAL
        }
        arSceneView.session?.configure(config)
    }
}
