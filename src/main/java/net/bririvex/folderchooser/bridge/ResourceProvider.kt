package net.bririvex.folderchooser.bridge

import io.reactivex.Single
import net.bririvex.folderchooser.model.DirectoryData
import net.bririvex.folderchooser.model.RootData
import net.bririvex.widgets.PathParser

/**
 * What the host app gives the folder chooser: the loaders of a folder and of the roots, the
 * breadcrumb path parser and the root icons. Like the measuring bridge, the defaults throw until
 * the host sets them.
 */
object ResourceProvider {
    var folderDataProvider: (String) -> Single<DirectoryData> = {
        throw IllegalStateException("folderDataProvider lambda is not set.")
    }

    var rootsProvider: () -> Single<List<RootData>> = {
        throw IllegalStateException("rootsProvider lambda is not set.")
    }

    lateinit var pathParser: PathParser

    var provideIconResourceForRootComponent: (String) -> Int = {
        throw IllegalStateException("provideIconResourceForRootComponent lambda is not set.")
    }
}
