/*
 * Fills in the generic context menu button's per-item checks for one shared-with-me model. It
 * reuses the extension helpers that the bottom action bar also uses, so the two menus judge a
 * model the same way.
 */
package net.bririvex.nomad.sharedwithme.ui

import android.content.Context
import android.util.AttributeSet
import net.bririvex.nomad.main.FilesContextMenuButton
import net.bririvex.nomad.sharedwithme.data.UISharedWithMeModel
import net.bririvex.utils.extensions.canDeleteModel
import net.bririvex.utils.extensions.canDownloadModel
import net.bririvex.utils.extensions.canProcessModel
import net.bririvex.utils.extensions.canStartPhotogrammetryForModel

class SharedWithMeContextMenuButton(context: Context, attrs: AttributeSet?) : FilesContextMenuButton<UISharedWithMeModel>(context, attrs) {
    override fun getModelName(model: UISharedWithMeModel) = model.name
    /**
     * PDF processing and 3D generation both use canProcessModel, so for any model they pass or
     * fail together.
     */
    override fun canGenerate3dModel(model: UISharedWithMeModel) = canProcessModel(model)
    override fun canProcessPdf(model: UISharedWithMeModel) = canProcessModel(model)
    override fun canDownload(model: UISharedWithMeModel) = canDownloadModel(model)
    override fun canDelete(model: UISharedWithMeModel) = canDeleteModel(model)
    override fun canStartPhotogrammetry(model: UISharedWithMeModel) = canStartPhotogrammetryForModel(model)
    /**
     * Sharing and link sharing return false for every model, whatever its permissions.
     */
    override fun canShare(model: UISharedWithMeModel): Boolean = false
    override fun canShareLink(model: UISharedWithMeModel): Boolean = false
}
