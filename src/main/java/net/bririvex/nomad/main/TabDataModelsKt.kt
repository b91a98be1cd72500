/*
 * Holds the tag strings that Tab.tag returns and turns each TabAction into the TabFragmentAction
 * of the same kind, copying its tabs across.
 */
@file:JvmName("TabDataModelsKt")

package net.bririvex.nomad.main

/**
 * These values are all distinct, so two tab types never share a tag.
 */
internal const val filesTag = "files"
internal const val sharedTag = "shared"
internal const val accountTag = "account"
internal const val measureTag = "measure"
internal const val noneTag = "none"
internal const val sharedWithMeTag = "sharedWithMe"

/**
 * The when is exhaustive, so a new TabAction subtype won't compile until it is mapped here.
 */
internal fun TabAction.toFragmentAction(): TabFragmentAction {
    return when (this) {
        is TabAction.OpenInitial -> TabFragmentAction.OpenInitial(tab)
        is TabAction.Open -> TabFragmentAction.Open(newTab, tabToPutInBackground)
        is TabAction.Reopen -> TabFragmentAction.Reopen(tabToReopen, tabToPutInBackground)
        is TabAction.Refresh -> TabFragmentAction.Refresh(tab)
    }
}
