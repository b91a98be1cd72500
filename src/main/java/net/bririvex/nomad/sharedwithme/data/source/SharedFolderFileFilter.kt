/*
 * Predicate over local NomadFiles that defers to the repository's shouldDeleteFileFromFolder. It
 * uses the files and subfolders of one loaded shared-with-me folder as the listing to compare
 * against.
 */
package net.bririvex.nomad.sharedwithme.data.source

import net.bririvex.nomad.database.entities.NomadFile
import net.bririvex.nomad.sharedwithme.data.model.SharedWithMeFolder

internal class SharedFolderFileFilter(
    private val repository: SharedWithMeRepository,
    private val sharedWithMeFolder: SharedWithMeFolder
) : (NomadFile) -> Boolean {
    override fun invoke(nomadFile: NomadFile): Boolean {
        return repository.shouldDeleteFileFromFolder(
            sharedWithMeFolder.asset.files,
            sharedWithMeFolder.asset.subFolders,
            nomadFile
        )
    }
}
