/*
 * Outcomes of touch classification; clickEvents filters out IGNORED results.
 */
package net.bririvex.utils.reactive

enum class ClickEvent {
  UP,
  CLICK,
  LONG_CLICK,
  IGNORED
}
