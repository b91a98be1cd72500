/*
 * Supplies path data for the shared-with-me area: every path assignment resets the root UID to the
 * shared-with-me prefix, and components are split from the current path.
 */
package net.bririvex.nomad.sharedwithme.ui.breadcrumbs

import net.bririvex.utils.Paths
import net.bririvex.widgets.PathParser

class SharedWithMePathParser : PathParser {
    override var path: String = ""
        set(value) {
            field = value
            rootUID = Paths.rootSharedWithMePrefix()
        }
    override var rootPaths: List<String> = listOf(Paths.rootSharedWithMePrefix())
    override var rootUID: String = Paths.rootSharedWithMePrefix()
    private var hiddenPathComponents = 0

    /**
     * Recomputed from the path on every read, so it always matches the latest assignment.
     */
    override val pathComponents get() = Paths.splitPath(path)

    /**
     * Returns zero here, because the counter is private and never changed.
     */
    override fun componentsCorrectionCount() = hiddenPathComponents
}
