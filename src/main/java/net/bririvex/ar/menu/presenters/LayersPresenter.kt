/*
 * Passes a layer visibility choice to the layers system, calling the setter that matches each of
 * the three Visibility values.
 */
package net.bririvex.ar.menu.presenters

import net.bririvex.ar.ecs.systems.LayersSystem
import net.bririvex.ar.menu.TabsContract
import net.bririvex.ar.utils.Visibility

class LayersPresenter : TabsContract.LayersContract.Presenter {

    /**
     * This must be assigned before setLayerVisibility is called, because it is lateinit.
     */
    lateinit var layersSystem: LayersSystem

    override fun setLayerVisibility(layerName: String, visibility: Visibility) {
        when (visibility) {
            Visibility.VISIBLE -> layersSystem.setLayerVisible(layerName)
            Visibility.INVISIBLE -> layersSystem.setLayerInvisible(layerName)
            Visibility.GRAY -> layersSystem.setLayerGray(layerName)
        }
    }
}
