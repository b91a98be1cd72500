package net.bririvex.widgets

import androidx.annotation.DrawableRes

/**
 * Decouples the breadcrumb bar from specific resources.
 *
 * Use this provider to supply resources for components in the breadcrumb bar.
 */
interface IconProvider {
    /**
     * Must return a drawable resource id for the root component with this UID.
     */
    @DrawableRes
    fun provideIconResourceForRootComponent(rootUID: String): Int
}
