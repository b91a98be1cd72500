/*
 * Predicate matching any FileAsset whose resourceUri equals the one fixed at construction.
 */
package net.bririvex.nomad.sharedwithme.data.source

import net.bririvex.nomad.data.api.retrofit.models.FileAsset

internal class AssetCacheUriFilter(private val resourceUri: String) : (FileAsset) -> Boolean {
    override fun invoke(it: FileAsset) = it.resourceUri == resourceUri
}
