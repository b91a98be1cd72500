/*
 * Holds the folder being browsed, defaulting to the measurements directory of
 * Session.requireUser().
 */
package net.bririvex.nomad.measure

import net.bririvex.nomad.session.Session

data class ViewState(
    var currentFolder: String = Session.requireUser().userMeasurementsDirectory
)
