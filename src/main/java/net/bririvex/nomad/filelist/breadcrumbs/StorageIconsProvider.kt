/*
 * Returns the breadcrumb root icon for a root UID by comparing it against the four known root
 * prefixes.
 */
package net.bririvex.nomad.filelist.breadcrumbs

import net.bririvex.nomad.R
import net.bririvex.utils.Paths
import net.bririvex.widgets.IconProvider

class StorageIconsProvider : IconProvider {
    override fun provideIconResourceForRootComponent(rootUID: String): Int {
        // Any rootUID not listed here makes error() throw IllegalStateException.
        return when (rootUID) {
            Paths.rootS3Prefix() -> R.drawable.ic_home_wrapper
            Paths.rootDropBoxPrefix() -> R.drawable.ic_dropbox_wrapper
            Paths.rootGoogleDrivePrefix() -> R.drawable.ic_google_drive_wrapper
            Paths.rootSharedWithMePrefix() -> R.drawable.ic_shared_wrapper
            else -> error("Unreachable path reached")
        }
    }
}
