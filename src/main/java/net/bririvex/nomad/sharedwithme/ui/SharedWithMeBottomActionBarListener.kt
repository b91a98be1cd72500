/*
 * Decides which bottom action bar actions are enabled for a selection of shared-with-me items.
 * Most checks pass only when every selected item passes the shared per-item helpers, while
 * mounting and unmounting also require exactly one directory. Implementers only have to supply
 * addOrRemoveFromHomeForSelected.
 */
package net.bririvex.nomad.sharedwithme.ui

import net.bririvex.nomad.data.api.retrofit.models.Flags
import net.bririvex.nomad.filelist.BottomActionBar
import net.bririvex.nomad.sharedwithme.data.UISharedWithMeModel
import net.bririvex.utils.extensions.canDeleteModel
import net.bririvex.utils.extensions.canDownloadModel
import net.bririvex.utils.extensions.canProcessModel
import net.bririvex.utils.extensions.canStartPhotogrammetryForModel

interface SharedWithMeBottomActionBarListener : BottomActionBar.BottomActionBarListener<UISharedWithMeModel> {
    fun addOrRemoveFromHomeForSelected()

    /**
     * all() is true for an empty list, so an empty selection passes this check and the delete
     * check.
     */
    override fun canDownloadItems(items: List<UISharedWithMeModel>) = items.all(::canDownloadModel)
    override fun canDeleteItems(items: List<UISharedWithMeModel>) = items.all(::canDeleteModel)
    /**
     * The item needs the "modify" permission and flags whose isMounted is false; null flags make
     * the check fail.
     */
    fun canMountItems(items: List<UISharedWithMeModel>) =
        items.all { it.permissions.contains("modify") && it.flags?.isMounted == false } && items.size == 1 && items.all { it.isDirectory }

    /**
     * Null flags also make this check fail, because null never equals true.
     */
    fun canUnmountItems(items: List<UISharedWithMeModel>) =
        items.all { it.flags?.isMounted == true } && items.size == 1 && items.all { it.isDirectory }

    override fun canProcessPdfForItems(items: List<UISharedWithMeModel>) = items.all(::canProcessModel)
    override fun canGenerate3dForItems(items: List<UISharedWithMeModel>) = items.all(::canProcessModel)

    // Allowed for a single folder outside the root, or for files only when each of them supports it.
    override fun canStartPhotogrammetryForItems(items: List<UISharedWithMeModel>): Boolean {
        // For example, one folder plus one file fails both branches and returns false; an empty
        // selection takes the second branch and returns true.
        val selectedDirectories = items.filter { it.isDirectory }
        val selectedFiles = items.filter { !it.isDirectory }

        if (selectedDirectories.size == 1 && selectedFiles.isEmpty() && !selectedDirectories.first().isInRoot) {
            return true
        } else if (selectedDirectories.isEmpty() && selectedFiles.all(::canStartPhotogrammetryForModel)) {
            return true
        }

        return false
    }
}
