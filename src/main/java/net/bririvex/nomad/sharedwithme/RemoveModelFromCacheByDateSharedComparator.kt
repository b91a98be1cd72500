package net.bririvex.nomad.sharedwithme

import kotlin.comparisons.compareValues
import net.bririvex.nomad.sharedwithme.data.UISharedWithMeModel

class RemoveModelFromCacheByDateSharedComparator<T> : Comparator<T> {

    // Arguments are swapped so that the newest shared models come first.
    override fun compare(o1: T, o2: T): Int {
        // Elements that are not UISharedWithMeModel throw ClassCastException; null dates, if any,
        // sort last.
        return compareValues((o2 as UISharedWithMeModel).dateShared, (o1 as UISharedWithMeModel).dateShared)
    }
}
