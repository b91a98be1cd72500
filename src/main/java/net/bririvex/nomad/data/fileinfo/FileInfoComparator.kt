/*
 * Orders FileInfo items by descending sortPriority, breaking ties by case-insensitive name.
 */
package net.bririvex.nomad.data.fileinfo

import net.bririvex.nomad.data.FileInfo

class FileInfoComparator: Comparator<FileInfo> {
    override fun compare(firstInfo: FileInfo, secondInfo: FileInfo): Int {
        val typePriority1 = firstInfo.sortPriority
        val typePriority2 = secondInfo.sortPriority
        return if (typePriority1 != typePriority2) {
            // Subtracting in reverse puts higher priority first: priorities 3 and 1 give -2, so
            // the first item sorts earlier.
            typePriority2 - typePriority1
        } else String.CASE_INSENSITIVE_ORDER.compare(firstInfo.name, secondInfo.name)
    }
}
