/*
 * Turns structural tab actions into fragment transactions in R.id.frameContainer, finding each
 * fragment by its tab's tag. A first open only adds a new fragment. Later opens first detach the
 * outgoing tab's fragment, then either add a freshly built one or reattach the fragment already
 * stored under the incoming tab's tag. Each transaction is committed and executed at once, so the
 * fragment manager matches the action before the method returns.
 */
package net.bririvex.nomad.main

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import net.bririvex.nomad.R

class TabsFragmentsDispatcher(
    private val fragmentManager: FragmentManager,
    private val fragmentFactory: TabsFragmentFactory
) {

    fun onStructuralFragmentAction(action: TabFragmentAction) {
        when (action) {
            is TabFragmentAction.OpenInitial -> open(action.tab)
            is TabFragmentAction.Open -> open(action.newTab, action.tabToDetach)
            is TabFragmentAction.Reopen -> reopen(
                action.tabToReattach,
                action.tabToDetach,
                action.onAttach
            )
            else -> {}
        }
    }

    private fun open(newTab: Tab) {
        val fragment = fragmentFactory.createFragment(newTab)
        addFragment(newTab.tag, fragment)
    }

    private fun open(newTab: Tab, tabToPutInBackground: Tab) {
        detachFragment(tabToPutInBackground.tag)
        val fragment = fragmentFactory.createFragment(newTab)
        addFragment(newTab.tag, fragment)
    }

    private fun reopen(
        tabToReopen: Tab,
        tabToPutInBackground: Tab,
        onAttach: (Fragment) -> Unit
    ) {
        detachFragment(tabToPutInBackground.tag)
        // The callback gets the reattached fragment only after its attach transaction has run.
        onAttach(attachFragment(tabToReopen.tag))
    }

    private fun addFragment(tag: String, fragment: Fragment) {
        fragmentManager.beginTransaction()
            .setCustomAnimations(R.animator.fade_in, R.animator.fade_out)
            .add(R.id.frameContainer, fragment, tag)
            .commit()
        // Running pending transactions right away lets a later findFragmentByTag, in attach or
        // detach, see this fragment.
        fragmentManager.executePendingTransactions()
    }

    private fun attachFragment(tag: String): Fragment {
        val fragment = fragmentManager.findFragmentByTag(tag) ?: throw IllegalStateException(
            "Tried to attach fragment $tag but it's null"
        )
        fragmentManager.beginTransaction()
            .setCustomAnimations(R.animator.fade_in, R.animator.fade_out)
            .attach(fragment)
            .commit()
        fragmentManager.executePendingTransactions()
        return fragment
    }

    private fun detachFragment(tag: String) {
        val fragment = fragmentManager.findFragmentByTag(tag) ?: throw IllegalStateException(
            "Tried to detach fragment $tag but it's null"
        )
        (fragment as? TabsActivity.FragmentUIStateListener)?.onDetachedFromUI()
        fragmentManager.beginTransaction()
            .setCustomAnimations(R.animator.fade_in, R.animator.fade_out)
            .detach(fragment)
            .commit()
        fragmentManager.executePendingTransactions()
    }
}
