/*
 * Presenter for the privacy view that hands every base presenter call to a ConnectivityComponent,
 * so the view must also be a ConnectivityChangesConsumer or the cast fails.
 */
package net.bririvex.nomad.account.privacy

import net.bririvex.genericutils.connectivity.ConnectivityChangesConsumer
import net.bririvex.nomad.account.AccountContracts
import net.bririvex.nomad.account.ConnectivityComponent

class PrivacyPresenter(val view: AccountContracts.PrivacyContract.View) :
    AccountContracts.PrivacyContract.Presenter,
    AccountContracts.BasePresenter by ConnectivityComponent(view as ConnectivityChangesConsumer) {
}
