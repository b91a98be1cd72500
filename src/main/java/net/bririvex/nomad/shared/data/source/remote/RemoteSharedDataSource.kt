/*
 * Wraps the API client for shared assets. Listings come back as a Single in pages of LIMIT items.
 * The newest version of an asset is looked up through its parent resource and returned as an
 * Observable.
 */
package net.bririvex.nomad.shared.data.source.remote

import hu.akarnokd.rxjava.interop.RxJavaInterop
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import net.bririvex.genericutils.removeLastPathComponent
import net.bririvex.nomad.data.api.APIClientFactory
import net.bririvex.nomad.data.api.retrofit.models.FileAsset
import net.bririvex.nomad.shared.data.model.SharedAssets

class RemoteSharedDataSource {

    fun getSharedAssets(page: Int): Single<SharedAssets> {
        // Page 2 asks for 20 items starting at offset 40.
        return getShared(LIMIT, page * LIMIT)
    }

    fun getSharedAssetsPages(pages: Int): Single<SharedAssets> {
        // Fetches the first pages in one request from offset zero, so 3 pages gives limit 60 and
        // offset 0.
        return getShared(pages * LIMIT, 0)
    }

    fun getLatestAssetVersion(resourceUri: String, forceUpdate: Boolean): Observable<FileAsset> {
        // The lookup goes to the parent of resourceUri. The work runs on a new thread, and results
        // arrive on the Android main thread.
        val parentResourceUri = removeLastPathComponent(resourceUri)
        return RxJavaInterop.toV2Observable(APIClientFactory.getAPIClient().sharedAsset(parentResourceUri, true, forceUpdate))
                .map { it.body()!! }
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
    }

    private fun getShared(limit: Int, offset: Int): Single<SharedAssets> {
        return APIClientFactory.getAPIClient().shared(limit, offset)
                .map { it.body() }
    }

    companion object {
        const val LIMIT = 20
    }
}
