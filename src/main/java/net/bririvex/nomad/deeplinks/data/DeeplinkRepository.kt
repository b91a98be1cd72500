/*
 * Fetches shared-link data through a remote component and stores it through a local component,
 * both built from data sources the repository creates itself. Each overridden method hands its
 * call to one of these components. The two request-and-persist methods chain a remote fetch into a
 * local write and return the stored database entity.
 */
package net.bririvex.nomad.deeplinks.data

import android.content.Context

import io.reactivex.Single
import io.reactivex.schedulers.Schedulers

import net.bririvex.nomad.data.api.retrofit.models.sharedlink.LinkSummary
import net.bririvex.nomad.database.LocalFilesDataSource
import net.bririvex.nomad.database.entities.SharedLink
import net.bririvex.nomad.sharedlinks.data.SharedLinkDataSource
import net.bririvex.nomad.sharedlinks.data.SharedLinkLocalDataComponent
import net.bririvex.nomad.sharedlinks.data.SharedLinkRemoteDataComponent
import net.bririvex.nomad.sharedwithme.data.source.RemoteSharedWithMeDataSource

/**
 * Implements [SharedLinkDataSource] to offer remote and local implementation for resolving deeplinks.
 */
class DeeplinkRepository(val context: Context)
    : SharedLinkDataSource {

    private val localDataSource = LocalFilesDataSource(context)
    private val remoteDataSource = RemoteSharedWithMeDataSource()

    /**
     * Each component wraps one of the data sources above, so local calls go through the
     * context-based source and remote calls through the shared-with-me source.
     */
    private val sharedLinkLocalDataComponent = SharedLinkLocalDataComponent(localDataSource)
    private val sharedLinkRemoteDataComponent = SharedLinkRemoteDataComponent(remoteDataSource)

    override fun getLinkSummary(linkUrl: String): Single<LinkSummary> {
        return sharedLinkRemoteDataComponent.getLinkSummary(linkUrl)
    }

    override fun insertOrUpdatePresentation(linkUrl: String, linkSummary: LinkSummary): Single<SharedLink> {
        return sharedLinkLocalDataComponent.insertOrUpdatePresentation(linkUrl, linkSummary)
    }

    /**
     * Returns the network model SharedLink, not the database entity of the same name that the
     * other methods return; requestAndPersistSharedLink turns one into the other by storing it.
     */
    override fun requestSharedLink(sharedLinkUrl: String): Single<net.bririvex.nomad.data.api.retrofit.models.sharedlink.SharedLink> {
        return sharedLinkRemoteDataComponent.getSharedLink(sharedLinkUrl)
    }

    override fun updateSharedLinkDateScanned(sharedLinkUrl: String): Single<SharedLink> {
        return sharedLinkLocalDataComponent.updateDateScannedOnReAdd(sharedLinkUrl)
    }

    /**
     * observeOn moves the flatMap, and so the local write, onto the IO scheduler whatever thread
     * the remote response arrives on; a failed fetch skips the write and its error reaches the
     * subscriber.
     */
    fun requestAndPersistPresentation(linkUrl: String): Single<SharedLink> {
        return getLinkSummary(linkUrl)
                .observeOn(Schedulers.io())
                .flatMap { insertOrUpdatePresentation(linkUrl, it) }
    }

    /**
     * Unlike requestAndPersistPresentation, this calls the local component directly rather than an
     * overridden method to store the fetched link.
     */
    fun requestAndPersistSharedLink(url: String): Single<SharedLink> {
        return requestSharedLink(url)
                .observeOn(Schedulers.io())
                .flatMap { sharedLinkLocalDataComponent.insertOrUpdateSharedLink(it) }
    }
}
