/*
 * Groups the layers tab's View marker interface with a presenter that sets a named layer's
 * visibility.
 */
package net.bririvex.ar.menu

import net.bririvex.ar.utils.Visibility

interface TabsContract{
    interface LayersContract{
        interface View
        interface Presenter {
            fun setLayerVisibility(layerName:String, visibility: Visibility)
        }
    }

}
