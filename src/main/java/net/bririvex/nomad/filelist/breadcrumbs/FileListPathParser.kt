/*
 * Parses file-list paths for a breadcrumb widget. Assigning path recomputes rootUID from the
 * storage type in the path's prefix. pathComponents strips the leading components that are not
 * displayed before splitting what remains.
 */
package net.bririvex.nomad.filelist.breadcrumbs

import net.bririvex.genericutils.getFirstPathComponent
import net.bririvex.utils.Paths
import net.bririvex.widgets.PathParser

class FileListPathParser : PathParser {
    /**
     * The setter keeps rootUID in step with every assignment. A non-empty path whose storage type
     * is not s3, dropbox or google_drive makes the assignment throw IllegalArgumentException.
     */
    override var path = ""
        set(value) {
            field = value
            setRootUIDFromPath()
        }

    override var rootPaths = listOf(Paths.rootS3Prefix(), Paths.rootDropBoxPrefix(), Paths.rootGoogleDrivePrefix())
    override var rootUID = ""

    // Remove 2 first foder from path
    override fun componentsCorrectionCount() = 2

    override val pathComponents: List<String> get() = Paths.splitPath(removeHiddenPathComponents(path))

    // Work under the assumption that the path root is the RootUID
    private fun setRootUIDFromPath() {
        if (path.isNotEmpty()) {
            val storageType = Paths.getStorageTypeFromUserPrefix(path)
            // Each storage type maps to the matching root prefix, which is also one of rootPaths.
            rootUID = when (storageType) {
                "s3" -> Paths.rootS3Prefix()
                "dropbox" -> Paths.rootDropBoxPrefix()
                "google_drive" -> Paths.rootGoogleDrivePrefix()
                else -> throw IllegalArgumentException("Invalid storageType : $storageType")
            }
        } else rootUID = ""
    }

    /**
     * The loop runs componentsCorrectionCount() times, currently two. Each pass keeps only the
     * text after the first occurrence of the current first component. If that component is not
     * found, substringAfter returns the string unchanged.
     */
    private fun removeHiddenPathComponents(path: String): String {
        var correctedPath = path
        for (i in 1..componentsCorrectionCount()) {
            correctedPath = correctedPath.substringAfter(getFirstPathComponent(correctedPath))
        }
        return correctedPath
    }
}
