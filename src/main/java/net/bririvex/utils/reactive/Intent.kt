/*
 * Touch-timing signals that clickEvents timestamps to classify presses.
 */
package net.bririvex.utils.reactive

enum class Intent {
  UP,
  TIMER_STARTED,
  TIMER_ENDED
}
