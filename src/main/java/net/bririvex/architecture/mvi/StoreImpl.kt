package net.bririvex.architecture.mvi

import androidx.lifecycle.MutableLiveData

class StoreImpl(private val reducer: Reducer, initialViewState: ViewState) : Store {
  override val viewStateLiveData = MutableLiveData<ViewState>()
  private var latestState: ViewState = initialViewState
  init {
    // The store exposes its single source of truth within a mutableLiveData object.
    viewStateLiveData.value = initialViewState
  }

  override fun dispatch(intent: Intent) {
    // Dispatching an intent to the store does not actually change things in the store.
    // The reducer form [Architecture] is used to create a *new object* of the single source of
    // truth which is later published.
    // Note that the object is only published using the [postValue]-method to ensure that changes
    // are applied within the UI-thread.
    synchronized(this) {
      val state = latestState
      // The input is the latest reduced state, so a state still pending from an earlier
      // postValue is the input here.
      val newState = reducer.transition(intent, state)
      latestState = newState
      viewStateLiveData.postValue(newState)
    }
  }

  override fun getState(): ViewState {
    return viewStateLiveData.value!!
  }
}
