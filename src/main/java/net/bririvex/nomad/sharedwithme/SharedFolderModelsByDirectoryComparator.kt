package net.bririvex.nomad.sharedwithme

import kotlin.comparisons.compareValues
import net.bririvex.nomad.sharedwithme.data.UISharedWithMeModel

class SharedFolderModelsByDirectoryComparator<T> : Comparator<T> {

    // Arguments are swapped so that directories come before files.
    override fun compare(o1: T, o2: T): Int {
        // Elements that are not UISharedWithMeModel throw ClassCastException; two directories or
        // two files compare as 0.
        return compareValues((o2 as UISharedWithMeModel).isDirectory, (o1 as UISharedWithMeModel).isDirectory)
    }
}
