/*
 * Defines the contract for loading paged shared assets, keeping a cached copy of them in step with
 * server versions, and checking download state. It extends DownloadsRepository, so an
 * implementation also serves download lookups.
 */
package net.bririvex.nomad.shared.data.source

import io.reactivex.Observable
import io.reactivex.Single

import net.bririvex.nomad.data.api.retrofit.models.FileAsset
import net.bririvex.nomad.data.download.DownloadsRepository
import net.bririvex.nomad.share.FileAssetWrapper
import net.bririvex.nomad.shared.data.model.AssetWrapper

interface SharedDataSource : DownloadsRepository {

    var allSharedAssetsCount: Int

    /**
     * isStateExhausted chooses between fetching page nextPage and returning what is already
     * cached. isDirty asks for the cache to be dropped first.
     */
    fun getSharedAssets(isStateExhausted: Boolean, nextPage: Int, isDirty: Boolean): Single<List<AssetWrapper>>
    fun getSharedAssetsPages(pages: Int): Single<List<AssetWrapper>>

    fun getLatestAssetVersion(resourceUri: String, isDirectory: Boolean, forceUpdate: Boolean): Observable<FileAsset>

    fun updateAssetInCache(fileAsset: FileAsset)

    fun isAssetDownloaded(asset: FileAsset): Boolean

    fun getCachedSharedModelWithPath(path: String): FileAssetWrapper

    fun isAssetWithPathInCache(storage: String, path: String): Boolean
}
