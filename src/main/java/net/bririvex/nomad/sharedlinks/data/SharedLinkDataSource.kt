/*
 * Declares the shared-link operations as Rx Singles: the first two yield API models and the last
 * two a database SharedLink entity, imported under an alias.
 */
package net.bririvex.nomad.sharedlinks.data

import io.reactivex.Single

import net.bririvex.nomad.data.api.retrofit.models.sharedlink.LinkSummary
import net.bririvex.nomad.data.api.retrofit.models.sharedlink.SharedLink
import net.bririvex.nomad.database.entities.SharedLink as SharedLinkEntity

interface SharedLinkDataSource {
    fun requestSharedLink(sharedLinkUrl: String): Single<SharedLink>
    fun getLinkSummary(linkUrl: String): Single<LinkSummary>
    fun updateSharedLinkDateScanned(sharedLinkUrl: String): Single<SharedLinkEntity>
    fun insertOrUpdatePresentation(linkUrl: String, linkSummary: LinkSummary): Single<SharedLinkEntity>
}
