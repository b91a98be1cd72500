/*
 * Extends SharedLink with a FileAsset; the other arguments only feed the base constructor, and
 * asset, which lacks @SerializedName, is matched by its field name under Gson's default naming.
 */
package net.bririvex.nomad.data.api.retrofit.models.sharedlink

import java.util.Date

import net.bririvex.nomad.data.api.retrofit.models.FileAsset

class SharedLinkFile(owner: String,
                     ownerEmail: String,
                     ownerName: String,
                     dateCreated: Date,
                     link: String,
                     val asset: FileAsset,
                     assetType: String,
                     resourceUri: String
) : SharedLink(owner, ownerEmail, ownerName, dateCreated, link, assetType, resourceUri)
