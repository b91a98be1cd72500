/*
 * For each local NomadFile, returns what the repository's shouldDeleteFileFromFolder decides when
 * the server's shared-with-me assets are the listing to compare against.
 */
package net.bririvex.nomad.sharedwithme.data.source

import net.bririvex.nomad.database.entities.NomadFile
import net.bririvex.nomad.sharedwithme.data.model.SharedWithMeAsset
import net.bririvex.utils.extensions.toFolderAsset

internal class ServerAssetsFileFilter(
    private val serverAssets: List<SharedWithMeAsset>,
    private val repository: SharedWithMeRepository
) : (NomadFile) -> Boolean {
    override fun invoke(localFile: NomadFile): Boolean {

        // Any assetType other than the literal shown counts as a folder and is converted with
        // toFolderAsset before the comparison.
        val (serverAssetFiles, serverAssetFolders) =
            serverAssets.partition { it.assetType == "file" }

        return repository.shouldDeleteFileFromFolder(
            serverAssetFiles.map { it.asset },
            serverAssetFolders.map { it.asset.toFolderAsset() },
            localFile
        )
    }
}
