/*
 * Wraps a remote data source so that fetching a shared link also records a visit to it; the
 * summary request is passed straight through.
 */
package net.bririvex.nomad.sharedlinks.data

import io.reactivex.Single

import net.bririvex.nomad.data.api.retrofit.models.sharedlink.LinkSummary
import net.bririvex.nomad.data.api.retrofit.models.sharedlink.SharedLink
import net.bririvex.nomad.sharedwithme.data.source.RemoteSharedWithMeDataSource

class SharedLinkRemoteDataComponent(private val remoteDataSource: RemoteSharedWithMeDataSource) {

    /**
     * The visit call starts only after the link fetch succeeds, and a failure in either call fails
     * the returned Single.
     */
    fun getSharedLink(sharedLinkUrl: String): Single<SharedLink>{
        return remoteDataSource.getSharedLink(sharedLinkUrl)
                .flatMap { sharedLink -> visitSharedLink(sharedLink, sharedLinkUrl) }
    }

    fun getLinkSummary(linkUrl: String): Single<LinkSummary>{
        return remoteDataSource.getLinkSummary(linkUrl)
    }

    /**
     * Discards the visit response and re-emits the link that was already fetched.
     */
    private fun visitSharedLink(sharedLink: SharedLink, sharedLinkUrl: String): Single<SharedLink> {
        return remoteDataSource.visitSharedLink(sharedLinkUrl)
                .map { sharedLink }
    }


}
