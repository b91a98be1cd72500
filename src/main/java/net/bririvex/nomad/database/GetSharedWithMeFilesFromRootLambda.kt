/*
 * Function object that collects shared-with-me files from each storage directory it is invoked
 * with into a list supplied by the caller.
 */
package net.bririvex.nomad.database

import java.io.File
import net.bririvex.nomad.sharedwithme.data.model.SharedWithMeAsset

private class GetSharedWithMeFilesFromRootLambda(
    private val result: MutableList<SharedWithMeAsset>,
    private val dataSource: LocalFilesDataSource
) : (File, String, String) -> Unit {
    // The second argument is not used.
    override fun invoke(storageDirectory: File, ignored: String, storageType: String) {
        // Appends rather than replaces, so results from several directories accumulate.
        result += dataSource.getLocalAndInternalSharedWithMeFiles(storageDirectory.absolutePath, storageType)
    }
}
