/*
 * Builds the fragment for a tab. createFragment switches on the tab kind and hands off to one
 * private builder for each kind. The Files, Shared and Shared-with-me builders set the args bundle
 * on the fragment and give it the interaction listener passed in at construction. The Account and
 * Measure builders return bare fragments. Because args is a var, the next fragment built gets
 * whichever bundle is set at the time of the call.
 */
package net.bririvex.nomad.main

import android.os.Bundle
import androidx.fragment.app.Fragment
import net.bririvex.nomad.account.AccountFragment
import net.bririvex.nomad.filelist.FileListFragment
import net.bririvex.nomad.measure.MeasureEntryFragment
import net.bririvex.nomad.shared.SharedFragment
import net.bririvex.nomad.sharedwithme.SharedWithMeFragment

class TabsFragmentFactory(
    private val interactionListener: OnFragmentViewInteractionListener,
    var args: Bundle?
) {

    fun createFragment(tab: Tab): Fragment {
        return when (tab) {
            is Tab.Files -> createFilesFragment()
            Tab.Shared -> createSharedFragment()
            is Tab.SharedWithMe -> createSharedWithMeFragment()
            Tab.Account -> createAccountFragment()
            Tab.Measure -> createMeasureFragment()
            // None has no fragment of its own, so reaching it here throws instead of adding an
            // empty screen.
            Tab.None -> throw IllegalStateException(
                "Tried to initialize a fragment but received tab None"
            )
        }
    }

    private fun createFilesFragment(): FileListFragment {
        return FileListFragment().also {
            it.arguments = args
            it.setInteractionListener(interactionListener)
        }
    }

    private fun createSharedWithMeFragment(): SharedWithMeFragment {
        return SharedWithMeFragment().also {
            it.arguments = args
            it.setInteractionListener(interactionListener)
        }
    }

    private fun createSharedFragment(): SharedFragment {
        return SharedFragment().also {
            it.arguments = args
            it.setInteractionListener(interactionListener)
        }
    }

    private fun createAccountFragment(): AccountFragment {
        return AccountFragment()
    }

    private fun createMeasureFragment(): MeasureEntryFragment {
        return MeasureEntryFragment()
    }
}
