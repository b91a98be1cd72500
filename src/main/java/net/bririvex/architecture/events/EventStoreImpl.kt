package net.bririvex.architecture.events

import androidx.lifecycle.MutableLiveData
import net.bririvex.architecture.mvi.Intent
import net.bririvex.architecture.mvi.Reducer
import net.bririvex.architecture.mvi.ViewState

class EventStoreImpl(
      private val reducer: Reducer,
      initialViewState: ViewState) : EventStore {

  override val viewStateLiveData = MutableLiveData<Event<ViewState>>()

  init {
    // The store exposes its single source of truth within a mutableLiveData object.
    viewStateLiveData.value = Event(initialViewState)
  }

  override fun dispatch(intent: Intent) {
    // Dispatching an intent to the store does not actually change things in the store.
    // The reducer form [Architecture] is used to create a *new object* of the single source of
    // truth which is later published.
    // Note that the object is only published using the [postValue]-method to ensure that changes
    // are applied within the UI-thread.
    val state = viewStateLiveData.value!!.peekContent()
    // The value is set in init, so it is never null. It holds the last applied state: an event
    // posted but not yet applied on the main thread is not reduced here or returned by getState.
    val newState = reducer.transition(intent, state)
    viewStateLiveData.postValue(Event(newState))
  }

  override fun getState(): ViewState {
    return viewStateLiveData.value!!.peekContent()
  }
}
