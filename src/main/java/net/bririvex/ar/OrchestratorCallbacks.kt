/*
 * Bundles seven listener implementations into one value, so they can be passed on together as a
 * single argument.
 */
package net.bririvex.ar

import net.bririvex.ar.lights.parsedlights.OnLightsDataLoadedListener
import net.bririvex.ar.nodes.VwTransformableNode
import net.bririvex.ar.vgx.OnCustomDataReadListener
import net.bririvex.ar.vgx.OnVgxFileLoadingListener

/**
 * As a data class, it compares and copies by all seven listeners, so copy can replace just one of
 * them.
 */
data class OrchestratorCallbacks(
    val scaleChangedListener: ScaleChangedListener,
    val modelPlacedListener: ModelPlacedListener,
    val customDataReadListener: OnCustomDataReadListener,
    val vgxLoadingListener: OnVgxFileLoadingListener,
    val onNodeLongPressListener: VwTransformableNode.OnNodeLongPressListener,
    val lightsDataLoadedListener: OnLightsDataLoadedListener,
    val onTooManyObjectsListener: OnTooManyObjectsListener
)
