package net.bririvex.architecture.mvi

import androidx.lifecycle.LiveData

/**
 * In StoreImpl the state changes only through dispatch and the reducer.
 */
interface Store {
  /**
   * Entrance for intents to this [Store].
   */
  fun dispatch(intent: Intent)
  /** [LiveData] instance which holds the actual [ViewState] */
  val viewStateLiveData: LiveData<ViewState>

  /** [ViewState] */
  fun getState(): ViewState
}
