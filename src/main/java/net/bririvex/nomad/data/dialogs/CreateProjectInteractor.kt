/*
 * Callback told the path of a newly created project.
 */
package net.bririvex.nomad.data.dialogs

interface CreateProjectInteractor {
    fun onNewProjectCreated(projectPath: String)
}
