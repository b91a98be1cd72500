/*
 * Watches internet connectivity through ReactiveNetwork. The check runs on the io scheduler, and
 * each result is delivered on the Android main thread. Each true or false is passed to the
 * consumer as switchToOnline or switchToOffline. The one Disposable field is the only state:
 * isActive reads it and clear ends it.
 */
package net.bririvex.genericutils.connectivity

import com.github.pwittchen.reactivenetwork.library.rx2.ReactiveNetwork
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

class ConnectivityListenerImpl(val consumer: ConnectivityChangesConsumer) : ConnectivityListener {

  private var connectivitySubscription: Disposable? = null

  /**
   * False both before any subscription or after clear (null field) and once the subscription is
   * disposed, including after an error has ended the stream.
   */
  override fun isActive() = connectivitySubscription?.isDisposed?.not() ?: false

  override fun subscribeForConnectivityChanges() {
    // NetworkState.startMonitoring calls this only while isActive is false.
    connectivitySubscription = ReactiveNetwork.observeInternetConnectivity()
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe({ isConnectedToInternet ->
          consumeConnectivityChange(isConnectedToInternet)
        }, { error -> error.printStackTrace() })
  }

  private fun consumeConnectivityChange(isConnectedToInternet: Boolean) {
    if (isConnectedToInternet) {
      consumer.switchToOnline()
    } else {
      consumer.switchToOffline()
    }
  }

  override fun clear() {
    connectivitySubscription?.dispose()
    // Nulling the field makes isActive report false and lets a later subscribe start fresh.
    connectivitySubscription = null
  }
}
