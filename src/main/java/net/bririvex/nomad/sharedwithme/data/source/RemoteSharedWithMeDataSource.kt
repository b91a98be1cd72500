/*
 * Fetches shared-with-me lists, folders, asset versions, shared links, link summaries and sample
 * files from the API client, and sends mount and visit requests. Each method calls
 * APIClientFactory.getAPIClient() anew, and the class has no fields, so calls can come in any
 * order. Calls that return RxJava 1 streams are bridged to RxJava 2 with RxJavaInterop. Most
 * methods unwrap the Retrofit Response to its body before emitting.
 */
package net.bririvex.nomad.sharedwithme.data.source

import com.google.gson.Gson
import com.google.gson.JsonObject

import hu.akarnokd.rxjava.interop.RxJavaInterop

import io.reactivex.Flowable
import io.reactivex.Observable
import io.reactivex.Single

import net.bririvex.nomad.data.api.APIClientFactory
import net.bririvex.nomad.data.api.retrofit.models.FileAsset
import net.bririvex.nomad.data.api.retrofit.models.mount.MountingResponse
import net.bririvex.nomad.data.api.retrofit.models.sharedlink.LinkSummary
import net.bririvex.nomad.data.api.retrofit.models.sharedlink.SharedLink
import net.bririvex.nomad.data.api.retrofit.models.sharedlink.SharedLinkFile
import net.bririvex.nomad.data.api.retrofit.models.sharedlink.SharedLinkFolder
import net.bririvex.nomad.sharedwithme.data.model.SharedWithMeAsset
import net.bririvex.nomad.sharedwithme.data.model.SharedWithMeFolder
import net.bririvex.nomad.sharedwithme.data.model.SharedWithMeRoot

import retrofit2.Response

class RemoteSharedWithMeDataSource {

    /**
     * The fixed argument shown is passed as it stands. A null results list becomes an empty list,
     * but a missing body fails the Single, because null cannot be cast to SharedWithMeRoot.
     */
    fun getSharedWithMeAssets(): Single<List<SharedWithMeAsset>> {
        return APIClientFactory.getAPIClient()
            .sharedWithMe("__all__")
            .map { it.body() as SharedWithMeRoot }
            .map { it.results ?: listOf() }
    }

    fun getSharedWithMeFolder(folderUri: String): Observable<SharedWithMeFolder> {
        return RxJavaInterop.toV2Observable(APIClientFactory.getAPIClient()
            .sharedWithMeFolder(folderUri)
            .map { it.body() as SharedWithMeFolder }
        )
    }

    fun getLatestAssetVersion(resourceUri: String): Observable<FileAsset> {
        return RxJavaInterop.toV2Observable(APIClientFactory.getAPIClient()
            .sharedWithMeAsset(resourceUri, true)
            .map { it.body() as SharedWithMeAsset }
            .map { it.asset }
        )
    }

    /**
     * toSingle makes the RxJava 1 stream fail unless it emits exactly one response. The body is
     * read as a raw JsonObject so that the concrete SharedLink type can be chosen afterwards.
     */
    fun getSharedLink(sharedLinkUrl: String): Single<SharedLink> {
        return RxJavaInterop.toV2Single(APIClientFactory.getAPIClient()
            .sharedLink(sharedLinkUrl)
            .toSingle()
            .map { it.body() }
            .map { result ->
                // The "asset_type" field decides whether the link points to a file or a folder
                val assetType = (result as JsonObject).get("asset_type").asString
                // Only the exact value of FILE yields a SharedLinkFile; any other asset_type
                // becomes a SharedLinkFolder. A missing asset_type field fails the Single.
                if (assetType == FILE) Gson().fromJson(result, SharedLinkFile::class.java)
                else Gson().fromJson(result, SharedLinkFolder::class.java)
            }
        )
    }

    /**
     * Returns the raw Retrofit Response untouched, so callers receive its status and headers
     * rather than a mapped body.
     */
    fun visitSharedLink(sharedLinkUrl: String): Single<Response<Void>> {
        return APIClientFactory.getAPIClient().visitSharedLink(sharedLinkUrl)
    }

    fun getSampleFiles(): Single<SharedLinkFolder> {
        return RxJavaInterop.toV2Single(APIClientFactory.getAPIClient()
            .sampleFiles()
            .toSingle()
            .map { it.body() as SharedLinkFolder }
        )
    }

    fun getLinkSummary(linkUrl: String): Single<LinkSummary> {
        return APIClientFactory
            .getAPIClient()
            .linkSummary(linkUrl)
            .map { it.body() }
    }

    fun mountFolder(folderUri: String, action: String): Flowable<MountingResponse> {
        return APIClientFactory
            .getAPIClient()
            .mountSharedFolder(folderUri, action)
            .map { it.body() }
    }
}
