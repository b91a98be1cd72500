/*
 * Callback used by the photogrammetry dialog to start a job in an output folder or to reset.
 */
package net.bririvex.nomad.data.dialogs

import android.os.Bundle

interface PhotogrammetryInteractor {
    fun resetPhotogrammetry()
    fun startPhotogrammetryJob(outputFolder: String, args: Bundle)
}
