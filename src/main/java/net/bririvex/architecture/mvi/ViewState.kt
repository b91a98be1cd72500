package net.bririvex.architecture.mvi

/**
 * A [ViewState] is *not* Android view UI representation but rather it reflects a single source of
 * truth for the application. When the [ViewState] gets updated itself then the Android View (UI) is
 * notified of the update. Subsequently, it updates the UI with respect to the current
 * [ViewState] value.
 *
 * Hence a [ViewState] is supposed to contain any relevant information in an [Intent]-agnostic
 * form which can be used by the UI to map relevant changes into a UI change. For example, hardcoded
 * strings MUST not be hardcoded anywhere in the Android View but they should be hardcoded as a part
 * of any [ViewState] class.
 */
interface ViewState {}
