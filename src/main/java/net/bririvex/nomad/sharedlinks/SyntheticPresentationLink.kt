/*
 * A shared link that also carries a display title and an optional thumbnail URL, passing every
 * other field unchanged to the SharedLink constructor.
 */
package net.bririvex.nomad.sharedlinks

import java.util.Date

import net.bririvex.nomad.data.api.retrofit.models.sharedlink.SharedLink

class SyntheticPresentationLink(
        val title: String,
        val thumbnailUrl: String? = null,
        owner: String,
        ownerEmail: String,
        ownerName: String,
        dateCreated: Date,
        link: String,
        assetType: String,
        resourceUri: String
) : SharedLink(owner,ownerEmail,ownerName,dateCreated,link,assetType,resourceUri)
