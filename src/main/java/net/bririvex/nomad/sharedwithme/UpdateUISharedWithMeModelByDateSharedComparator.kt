package net.bririvex.nomad.sharedwithme

import kotlin.comparisons.compareValues
import net.bririvex.nomad.sharedwithme.data.UISharedWithMeModel

class UpdateUISharedWithMeModelByDateSharedComparator<T> : Comparator<T> {

    // Arguments are swapped so that the newest shared models come first.
    override fun compare(o1: T, o2: T): Int {
        // Every element must be a UISharedWithMeModel or this throws; null dates, if any, sort
        // last.
        return compareValues((o2 as UISharedWithMeModel).dateShared, (o1 as UISharedWithMeModel).dateShared)
    }
}
