/*
 * Implements SharedDataSource by fetching pages of shared assets from a remote source and keeping
 * every loaded wrapper in an in-memory list. On each successful page load, doOnSuccess passes the
 * page's non-folder assets to insertFileAssetToDatabase, appends the wrappers to the list and
 * records the server's total count, all before the mapped list reaches the subscriber. Path
 * lookups and version updates then work only against that list, so they see only pages loaded
 * since the last dirty reset.
 */
package net.bririvex.nomad.shared.data.source

import android.content.Context

import io.reactivex.Observable
import io.reactivex.Single

import net.bririvex.nomad.data.api.retrofit.models.FileAsset
import net.bririvex.nomad.database.LocalFilesDataSource
import net.bririvex.nomad.share.FileAssetWrapper
import net.bririvex.nomad.shared.data.model.AssetWrapper
import net.bririvex.nomad.shared.data.model.SharedAssets
import net.bririvex.nomad.shared.data.source.remote.RemoteSharedDataSource
import net.bririvex.utils.Paths
import net.bririvex.utils.extensions.getLocalFilePath

class SharedRepository(context: Context) : SharedDataSource {

    override val localDataSource = LocalFilesDataSource(context)
    private val remoteSharedDataSource = RemoteSharedDataSource()

    /**
     * Grows with every loaded page and is cleared only when getSharedAssets receives isDirty.
     */
    private val sharedModelsCache = mutableListOf<AssetWrapper>()

    override var allSharedAssetsCount: Int = 0

    override fun getSharedAssets(isStateExhausted: Boolean, nextPage: Int, isDirty: Boolean): Single<List<AssetWrapper>> {
        // Clearing happens before the branch below, so a dirty call with an exhausted state
        // returns an empty list. A dirty call with a state that is not exhausted refills the list
        // starting from nextPage only.
        if (isDirty) {
            sharedModelsCache.clear()
        }

        return if (!isStateExhausted) {
            nextAssetsBatch(nextPage)
        } else {
            // Hands out the cache list itself, so later page loads change what the holder sees.
            Single.just(sharedModelsCache)
        }
    }

    override fun getSharedAssetsPages(pages: Int): Single<List<AssetWrapper>> {
        return remoteSharedDataSource.getSharedAssetsPages(pages)
                .doOnSuccess {
                    onSharedAssetsLoaded(it)
                }
                .map {
                    it.assetWrappers.filterNotNull()
                }
    }

    override fun isAssetDownloaded(asset: FileAsset): Boolean {
        val itemPath = asset.getLocalFilePath()
        // The disk check comes first. A file counts as downloaded only if the database also marks
        // it as downloaded and its stored serverLastModified equals the asset's. That stored value
        // is looked up using the path in its on-disk case.
        if (Paths.doesFileExistOnDisk(itemPath)) {
            val pathCorrectCase = Paths.getPathCorrectCase(itemPath)
            return localDataSource.isFileDownloaded(itemPath, asset.name) &&
                    asset.serverLastModified == localDataSource.getServerLastModifiedOrDefault(pathCorrectCase, asset.name)
        }
        return false
    }

    override fun getLatestAssetVersion(resourceUri: String, isDirectory: Boolean, forceUpdate: Boolean): Observable<FileAsset> {
        // isDirectory is not used here.
        return remoteSharedDataSource.getLatestAssetVersion(resourceUri, forceUpdate)
    }

    override fun getCachedSharedModelWithPath(path: String): FileAssetWrapper =
            getCachedModelFromRoot(path)

    override fun isAssetWithPathInCache(storage: String, path: String): Boolean =
            sharedModelsCache.any { "$storage/$path" == "${it.asset.storageType}/${it.asset.prefix}" }

    override fun updateAssetInCache(fileAsset: FileAsset) {
        // Replaces the first entry with the same storageType and prefix, and copy keeps that
        // entry's other fields. An asset that is not in the cache is ignored.
        val indexToReplace = sharedModelsCache.indexOfFirst {
            it.asset.storageType == fileAsset.storageType &&
                    it.asset.prefix == fileAsset.prefix
        }

        if (indexToReplace != -1) {
            sharedModelsCache[indexToReplace] = sharedModelsCache[indexToReplace].copy(
                    asset = fileAsset)
        }
    }

    override fun getFileAssetByLocalPath(localPath: String): FileAsset? =
            sharedModelsCache.firstOrNull { localPath == it.asset.getLocalFilePath() }?.asset

    private fun getCachedModelFromRoot(path: String): FileAssetWrapper =
            sharedModelsCache.first { path == "${it.asset.storageType}/${it.asset.prefix}" }
                    .let {
                        FileAssetWrapper(it.asset, it.assetType == "folder")
                    }

    private fun nextAssetsBatch(nextPage: Int): Single<List<AssetWrapper>> {
        return remoteSharedDataSource.getSharedAssets(nextPage)
                .doOnSuccess {
                    onSharedAssetsLoaded(it)
                }
                .map {
                    it.assetWrappers.filterNotNull()
                }
    }

    private fun onSharedAssetsLoaded(sharedAssets: SharedAssets) {
        addSharedAssetsToDatabase(sharedAssets)
        sharedModelsCache.addAll(sharedAssets.assetWrappers.filterNotNull())
        // Overwritten with each page's reported total rather than summed.
        allSharedAssetsCount = sharedAssets.count
    }

    private fun addSharedAssetsToDatabase(sharedAssets: SharedAssets) {
        sharedAssets
                .assetWrappers
                .filterNotNull()
                // Filter folders because we need only files
                .filter { it.assetType != "folder" }
                .map {
                    it.asset
                }.forEach {
                    insertFileAssetToDatabase(it)
                }
    }
}
