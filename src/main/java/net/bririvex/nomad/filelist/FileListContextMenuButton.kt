/*
 * Adapts FilesContextMenuButton to FileInfo by forwarding each capability check to the matching
 * FileInfoExtensions helper. As a result, the menu entries follow the same rules that
 * FileListAdapter uses to decide whether to show the menu at all. FileListAdapter casts its button
 * to this type before calling setup.
 */
package net.bririvex.nomad.filelist

import android.content.Context
import android.util.AttributeSet
import net.bririvex.nomad.data.FileInfo
import net.bririvex.nomad.main.FilesContextMenuButton
import net.bririvex.utils.FileInfoExtensions
import net.bririvex.utils.FileInfoExtensions.canDelete
import net.bririvex.utils.FileInfoExtensions.canDownload
import net.bririvex.utils.FileInfoExtensions.canGenerate3dModel
import net.bririvex.utils.FileInfoExtensions.canProcessPdf
import net.bririvex.utils.FileInfoExtensions.canShare
import net.bririvex.utils.FileInfoExtensions.canShareLink
import net.bririvex.utils.FileInfoExtensions.canStartPhotogrammetryJob

/**
 * Because attrs is nullable, the button can be created in code as well as inflated from XML.
 */
class FileListContextMenuButton(context: Context, attrs: AttributeSet?) : FilesContextMenuButton<FileInfo>(context, attrs) {
    override fun getModelName(model: FileInfo): String {
        return model.name
    }

    override fun canGenerate3dModel(model: FileInfo): Boolean {
        return model.canGenerate3dModel()
    }

    override fun canProcessPdf(model: FileInfo): Boolean {
        return model.canProcessPdf()
    }

    override fun canDownload(model: FileInfo): Boolean {
        return model.canDownload()
    }

    override fun canShare(model: FileInfo): Boolean {
        return model.canShare()
    }

    override fun canShareLink(model: FileInfo): Boolean {
        return model.canShareLink()
    }

    override fun canDelete(model: FileInfo): Boolean {
        return model.canDelete()
    }

    /**
     * The base class hook's name differs from the helper's, but the check is the same
     * photogrammetry-job rule.
     */
    override fun canStartPhotogrammetry(model: FileInfo): Boolean {
        return model.canStartPhotogrammetryJob()
    }
}
