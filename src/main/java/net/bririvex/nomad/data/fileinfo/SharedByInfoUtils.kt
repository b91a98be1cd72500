/*
 * Maps shared-with-me folders, shared-with-me assets and shared-link folders onto SharedByInfo
 * through its Builder, copying owner, owner name and owner email, with dateCreated as the shared
 * date. The two buildSharedByInfoForFolder overloads are chosen by argument type at compile time.
 */
package net.bririvex.nomad.data.fileinfo

import net.bririvex.nomad.data.api.retrofit.models.sharedlink.SharedLinkFolder
import net.bririvex.nomad.sharedwithme.data.model.SharedWithMeAsset
import net.bririvex.nomad.sharedwithme.data.model.SharedWithMeFolder

fun buildSharedByInfoForFolder(sharedWithMeFolder: SharedWithMeFolder): SharedByInfo {
    return SharedByInfo.Builder()
        .withOwner(sharedWithMeFolder.owner)
        .withOwnerName(sharedWithMeFolder.ownerName)
        .withOwnerEmail(sharedWithMeFolder.ownerEmail)
        .withSharedDate(sharedWithMeFolder.dateCreated)
        .build()
}

fun buildSharedByInfoForSharedAsset(sharedWithMeAsset: SharedWithMeAsset): SharedByInfo {
    return SharedByInfo.Builder()
        .withOwner(sharedWithMeAsset.owner)
        .withOwnerName(sharedWithMeAsset.ownerName)
        .withOwnerEmail(sharedWithMeAsset.ownerEmail)
        .withSharedDate(sharedWithMeAsset.dateCreated)
        .build()
}

fun buildSharedByInfoForFolder(sharedLinkFolder: SharedLinkFolder): SharedByInfo {
    return SharedByInfo.Builder()
        .withOwner(sharedLinkFolder.owner)
        .withOwnerName(sharedLinkFolder.ownerName)
        .withOwnerEmail(sharedLinkFolder.ownerEmail)
        .withSharedDate(sharedLinkFolder.dateCreated)
        .build()
}
