/*
 * Declares callbacks the adapter reports row clicks and long presses through, with holder,
 * position and model, plus per-model download, delete, share and processing actions.
 */
package net.bririvex.nomad.main

import net.bririvex.nomad.filelist.viewholders.BaseViewHolder

interface FilesClickListener<T> {
    fun onItemClicked(holder: BaseViewHolder, position: Int, model: T)
    fun onItemLongPress(holder: BaseViewHolder, position: Int, model: T)
    fun onFileDownloadClicked(model: T)
    fun onFileDeleteClicked(model: T)
    fun onFileShareClicked(model: T)
    fun onFileShareLinkClicked(model: T)
    fun onPhotogrammetryClicked(model: T)
    fun onGenerate3dClicked(model: T)
    fun onFileProcessClicked(model: T)
}
