package net.bririvex.architecture.mvi

/**
 * A [Reducer] is used to compute an updated state of the application with respect to an intent.
 * That is, a [ViewState] is provided as well as an intent. Those are transformed into a new
 * [ViewState] which makes reflect the changes on the previous [ViewState] specified by the
 * intent. Note that a reducer MUST not cause any side effects (e.g. network requests). Those can
 * be easily triggered by side-effect handlers.
 */
interface Reducer {
  /**
   * Must return a new state rather than mutate currentState, because the stores publish exactly
   * what is returned.
   */
  fun <T:Intent>transition(intent: T, currentState: ViewState): ViewState
}
