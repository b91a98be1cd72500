/*
 * Defines the closed set of intents sent into the MVI store. Because the class is sealed, a when
 * over these intents can cover every case without an else branch.
 */
package net.bririvex.measuring.ar.base

import net.bririvex.architecture.mvi.Intent

sealed class BaseIntent : Intent {

    object StartSession : BaseIntent()

    object AddPoint : BaseIntent()

    object FinishShape : BaseIntent()

    data class Undo(
            val undoShapeNumPoints: Int
    ) : BaseIntent()

    data class SaveShape(
            val currentFolder: String,
            val measurementName: String
    ) : BaseIntent()

    object DiscardShape : BaseIntent()
}
