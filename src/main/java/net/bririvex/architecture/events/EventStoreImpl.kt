package net.bririvex.architecture.events

import androidx.lifecycle.MutableLiveData
import net.bririvex.architecture.mvi.Intent
import net.bririvex.architecture.mvi.Reducer
import net.bririvex.architecture.mvi.ViewState

class EventStoreImpl(
      private val reducer: Reducer,
      initialViewState: ViewState) : EventStore {

  override val viewStateLiveData = MutableLiveData<Event<ViewState>>()

  private var latestState: ViewState = initialViewState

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
    synchronized(this) {
      val state = latestState
      // Reduction starts from the latest reduced state, including one posted but not yet applied
      // on the main thread; getState still returns only the last applied state.
      val newState = reducer.transition(intent, state)
      latestState = newState
      viewStateLiveData.postValue(Event(newState))
    }
  }

  override fun getState(): ViewState {
    return viewStateLiveData.value!!.peekContent()
  }
}
