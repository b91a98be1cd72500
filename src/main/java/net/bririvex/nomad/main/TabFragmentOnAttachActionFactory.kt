/*
 * Builds, for each tab, a callback to run on a fragment once it is attached. The callback casts
 * the fragment to the type that tab expects and then wires the listener and reattach hooks. If the
 * fragment is of any other type, the callback does nothing.
 */
package net.bririvex.nomad.main

import androidx.fragment.app.Fragment
import net.bririvex.nomad.filelist.FileListFragment
import net.bririvex.nomad.shared.SharedFragment
import net.bririvex.nomad.sharedwithme.SharedWithMeFragment

class TabFragmentOnAttachActionFactory {

    fun createOnAttach(
        tab: Tab,
        listener: OnFragmentViewInteractionListener
    ): (Fragment) -> Unit {
        // The when is used as an expression, so it must cover every Tab case.
        return when (tab) {
            is Tab.Files -> { fragment ->
                (fragment as? FileListFragment)?.also { fileFragment ->
                    fileFragment.changeStorageMode(tab.storageMode)
                    // The payload action runs after the storage mode change and before the
                    // listener is set.
                    tab.executionPayload?.afterAttachedAction?.invoke(fileFragment)
                    fileFragment.setInteractionListener(listener)
                }
            }
            is Tab.SharedWithMe -> { fragment ->
                (fragment as? FilesFragment<*>)?.setInteractionListener(listener)
                (fragment as? SharedWithMeFragment)?.onFragmentReattached()
            }
            Tab.Shared -> { fragment ->
                (fragment as? SharedFragment)?.apply {
                    setInteractionListener(listener)
                    onFragmentReattached()
                }
            }
            Tab.Account -> { fragment ->
                (fragment as? TabsActivity.FragmentUIStateListener)?.onAttachedToUI()
            }
            Tab.Measure -> { _ -> }
            // None throws while the callback is being built, not when a fragment attaches.
            Tab.None -> throw IllegalStateException("Unexpected branch")
        }
    }
}
