/*
 * Progress callbacks for unzipping, scene loading, and the start and end of model rendering.
 */
package net.bririvex.ar.vgx

interface OnVgxFileLoadingListener {
    fun onUnzippingStarted()
    fun onSceneLoadingStarted()
    fun onModelRenderingStarted()
    fun onModelRenderingFinished()
}
