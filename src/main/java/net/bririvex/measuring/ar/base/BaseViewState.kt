/*
 * Lists the closed set of view states. Only ShapeCreation and FinishedShape carry data, each a
 * point count, and the rest are singletons.
 */
package net.bririvex.measuring.ar.base

import net.bririvex.architecture.mvi.ViewState

sealed class BaseViewState : ViewState {
    object SeekingPlane : BaseViewState()

    object NoShape : BaseViewState()

    data class ShapeCreation(
            val numPoints: Int
    ) : BaseViewState()

    data class FinishedShape(
            val numPoints: Int,
    ) : BaseViewState()

    object Exit : BaseViewState()
}
