package net.bririvex.nomad.sharedwithme

import kotlin.comparisons.compareValues
import net.bririvex.nomad.sharedwithme.data.UISharedWithMeModel

class RefreshFileAssetByDirectoryComparator<T> : Comparator<T> {

    // Arguments are swapped so that directories come before files.
    override fun compare(o1: T, o2: T): Int {
        // Throws ClassCastException for non-UISharedWithMeModel elements; matching isDirectory
        // values give 0, keeping no further order.
        return compareValues((o2 as UISharedWithMeModel).isDirectory, (o1 as UISharedWithMeModel).isDirectory)
    }
}
