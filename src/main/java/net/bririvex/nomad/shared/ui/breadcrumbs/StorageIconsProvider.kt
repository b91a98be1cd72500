/*
 * Icon provider that returns the share drawable for every root component and ignores the root UID.
 */
package net.bririvex.nomad.shared.ui.breadcrumbs

import net.bririvex.nomad.R
import net.bririvex.widgets.IconProvider

class StorageIconsProvider : IconProvider {
    override fun provideIconResourceForRootComponent(rootUID: String): Int {
        return R.drawable.ic_share_white
    }
}
