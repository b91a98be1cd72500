/*
 * Enumerates the values carried by a presenter's secondaryEventsLiveData, kept apart from the view
 * state.
 */
package net.bririvex.measuring.ar.base.presenter

enum class SecondaryEvent {
    NONE, FILE_SAVED, FILE_SAVE_FAILED
}
