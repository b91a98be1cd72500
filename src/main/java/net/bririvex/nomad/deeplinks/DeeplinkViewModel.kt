/*
 * Resolves deeplinks for DeeplinkInterceptorActivity. The activity dispatches intents into an
 * event store that starts Idle, and it observes the store's states. resolveDeeplink sorts a URL
 * into shared or presentation links using Paths. It then calls the repository off the main thread
 * and dispatches ProceedOnSuccess or ProceedOnError back on the main thread. Every repository
 * subscription is held in one CompositeDisposable that is cleared when the view model is cleared.
 */
package net.bririvex.nomad.deeplinks

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import net.bririvex.architecture.events.Event
import net.bririvex.architecture.events.EventStore
import net.bririvex.architecture.events.EventStoreImpl
import net.bririvex.architecture.mvi.Intent
import net.bririvex.architecture.mvi.ViewState
import net.bririvex.nomad.data.api.Errors
import net.bririvex.nomad.deeplinks.data.DeeplinkRepository
import net.bririvex.nomad.deeplinks.mvi.DeeplinkErrorMessage
import net.bririvex.nomad.deeplinks.mvi.DeeplinkIntent
import net.bririvex.nomad.deeplinks.mvi.DeeplinkReducer
import net.bririvex.nomad.deeplinks.mvi.DeeplinkViewState
import net.bririvex.utils.NomadLogger
import net.bririvex.utils.Paths

class DeeplinkViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Idle as the initial state is what makes the activity begin the dynamic-link lookup.
     */
    private val store: EventStore = EventStoreImpl(
        DeeplinkReducer(),
        DeeplinkViewState.Idle
    )
    private val repository: DeeplinkRepository = DeeplinkRepository(application.applicationContext)
    private val disposables = CompositeDisposable()

    val viewStateLiveData: LiveData<Event<ViewState>>
        get() = store.viewStateLiveData

    fun dispatch(intent: Intent) {
        store.dispatch(intent)
    }

    override fun onCleared() {
        // Disposing pending repository calls stops their callbacks from dispatching once the view
        // model is gone.
        disposables.clear()
        super.onCleared()
    }

    fun resolveDeeplink(deeplink: Uri) {

        val stringifiedDeeplink = deeplink.toString()

        // Shared links are tested first, so a URL matching both checks is handled as a shared
        // link.
        if (Paths.isSharedLink(stringifiedDeeplink)) {
            // normalize the link by dropping the suffix used for nested items
            handleSharedLink(Paths.dropSharedLinkSuffixForNestedItem(stringifiedDeeplink))
        } else if (Paths.isPresentationLink(stringifiedDeeplink)) {
            handlePresentationLink(stringifiedDeeplink)
        } else {
            // An unrecognised URL makes no repository call. Its error is dispatched at once.
            store.dispatch(DeeplinkIntent.ProceedOnError(DeeplinkErrorMessage.DeeplinkNotSupported))
        }
    }

    private fun handleSharedLink(url: String) {
        // Work runs on the io scheduler and results are observed on the main thread, so store
        // dispatches happen there.
        disposables.add(repository.requestAndPersistSharedLink(url)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                val finalIntent = DeeplinkIntent.ProceedOnSuccess
                store.dispatch(finalIntent)
            }, {
                NomadLogger.logError("deeplink", "Error with shared public deeplink: $url", it)
                proceedError(it)
            }))
    }

    private fun handlePresentationLink(url: String) {
        disposables.add(repository.requestAndPersistPresentation(url)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                val finalIntent = DeeplinkIntent.ProceedOnSuccess
                store.dispatch(finalIntent)
            }, {
                proceedError(it)
                NomadLogger.logError("deeplink", "Error with presentation deeplink: $url", it)
            }))
    }

    private fun proceedError(throwable: Throwable) {
        // Connection, timeout and general HTTP failures map to a network error. Server errors map
        // to server unavailable, and client errors map to not supported. For example, an
        // HttpClientErrorException yields DeeplinkNotSupported. Any other throwable also counts as
        // a network error.
        val errorMessage =
            when (throwable) {
                is Errors.CannotConnectException,
                is Errors.TimeoutException,
                is Errors.HttpGeneralErrorException -> DeeplinkErrorMessage.NetworkConnectionError
                is Errors.HttpServerErrorException -> DeeplinkErrorMessage.ServerUnavailable
                is Errors.HttpClientErrorException -> DeeplinkErrorMessage.DeeplinkNotSupported
                else -> DeeplinkErrorMessage.NetworkConnectionError
            }

        store.dispatch(DeeplinkIntent.ProceedOnError(errorMessage))
    }
}
