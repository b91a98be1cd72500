/*
 * Accepts intents and exposes the resulting ViewState, wrapped in Event, through LiveData and a
 * direct getter.
 */
package net.bririvex.architecture.events

import androidx.lifecycle.LiveData
import net.bririvex.architecture.mvi.Intent
import net.bririvex.architecture.mvi.ViewState

interface EventStore {
  fun dispatch(intent: Intent)

  val viewStateLiveData: LiveData<Event<ViewState>>

  fun getState(): ViewState
}
