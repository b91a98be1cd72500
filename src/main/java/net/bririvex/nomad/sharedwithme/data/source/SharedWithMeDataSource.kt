/*
 * Contract for the shared-with-me data layer. On top of the download and shared-link contracts it
 * extends, it adds folder and root models for the UI, reads and writes of the asset cache, version
 * checks, mounting, and scan-date tracking for shared links.
 */
package net.bririvex.nomad.sharedwithme.data.source

import io.reactivex.Flowable
import io.reactivex.Observable
import io.reactivex.Single

import kotlin.Pair

import net.bririvex.nomad.data.api.retrofit.models.FileAsset
import net.bririvex.nomad.data.api.retrofit.models.mount.MountingResponse
import net.bririvex.nomad.data.api.retrofit.models.sharedlink.SharedLink
import net.bririvex.nomad.data.api.retrofit.models.sharedlink.SharedLinkFolder
import net.bririvex.nomad.data.download.DownloadsRepository
import net.bririvex.nomad.data.fileinfo.SharedByInfo
import net.bririvex.nomad.database.entities.SharedLink as DBSharedLink
import net.bririvex.nomad.sharedlinks.data.SharedLinkDataSource
import net.bririvex.nomad.sharedwithme.data.UISharedWithMeModel

interface SharedWithMeDataSource : DownloadsRepository, SharedLinkDataSource {

    fun getSharedWithMeModelsForFolder(folderPath: String, folderUri: String): Observable<List<UISharedWithMeModel>>

    fun getRootSharedWithMeModels(): Single<List<UISharedWithMeModel>>

    /**
     * The return type is nullable, so implementations may report no sharer info for an asset.
     */
    fun getSharedByInfoForAsset(fileAsset: FileAsset): SharedByInfo?

    fun getLatestAssetVersion(resourceUri: String): Observable<FileAsset>

    fun updateAssetInCache(fileAsset: FileAsset)

    fun updateDownloadedAssetInCache(fileAsset: FileAsset, fileLocalPath: String): Single<Int>

    /**
     * The return type is non-null, so an implementation with no cached match must produce some
     * FileAsset or throw.
     */
    fun getCachedFileAssetWithResourceUri(resourceUri: String): FileAsset

    fun mountFolder(folderResourceUri: String, action: String): Flowable<MountingResponse>

    fun onSharedLinkFolderLoaded(sharedLinkFolder: SharedLinkFolder): Single<List<UISharedWithMeModel>>

    fun removeAssetFromCache(resourceUri: String)

    fun addOrUpdateFileAssetInCache(fileAsset: FileAsset)

    /**
     * Emits the shared link together with a Boolean; both the resource URI and a path are given to
     * compute it.
     */
    fun getSharedLinkToHasNewerVersion(resourceUri: String, path: String): Single<Pair<SharedLink, Boolean>>

    fun addSharedLinkInCacheAndDatabase(sharedLink: SharedLink): Single<DBSharedLink>

    /**
     * assetLocalPath defaults to null, so callers may check with the asset alone.
     */
    fun isAssetDownloaded(asset: FileAsset, assetLocalPath: String? = null): Boolean

    fun deleteSharedLinkFile(fileResourceUri: String): Single<DBSharedLink>

    fun deleteSharedLinkFolder(folderResourceUri: String): Single<DBSharedLink>

    fun getSampleFilesLink(): Single<SharedLinkFolder>

    fun updateSharedLinkDateIfScanned(sharedLinkUrl: String, wasScanned: Boolean): Single<DBSharedLink>

    fun getAllLocalFilesFromLinks(): Single<List<DBSharedLink>>

    fun getDateScannedForLink(link: String, owner: String): Single<Long>

    fun isAssetWithPathInCache(storage: String, path: String): Boolean
}
