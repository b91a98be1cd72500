/*
 * Mirrors SharedLinkFile but holds a FolderAsset; asset is the one property declared here, while
 * every other value lives in SharedLink.
 */
package net.bririvex.nomad.data.api.retrofit.models.sharedlink

import java.util.Date

import net.bririvex.nomad.data.api.retrofit.models.FolderAsset

class SharedLinkFolder(owner: String,
                       ownerEmail: String,
                       ownerName: String,
                       dateCreated: Date,
                       link: String,
                       val asset: FolderAsset,
                       assetType: String,
                       resourceUri: String
) : SharedLink(owner, ownerEmail, ownerName, dateCreated, link, assetType, resourceUri)
