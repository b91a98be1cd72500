/*
 * PathParser whose path, root UID and root paths are settable but start empty. It reports no path
 * components and a correction count of zero.
 */
package net.bririvex.nomad.shared.ui.breadcrumbs

import net.bririvex.widgets.PathParser

class SharedListPathParser : PathParser {
    private var hiddenPathComponents = 0

    override var path: String = ""

    override var rootUID: String = ""

    override var rootPaths: List<String> = emptyList()

    override val pathComponents: List<String>
        get() = emptyList()

    override fun componentsCorrectionCount(): Int {
        return hiddenPathComponents
    }
}
