package net.bririvex.nomad.filelist

import android.content.Context
import android.util.AttributeSet
import net.bririvex.nomad.data.FileInfo
import net.bririvex.nomad.main.FilesContextMenuButton
import net.bririvex.utils.FileInfoExtensions

/**
 * Each check delegates to FileInfoExtensions. FileListAdapter.shouldShowContextMenu uses the same
 * checks, so keep the two in step.
 */
class FileListContextMenuButton(context: Context, attrs: AttributeSet?) : FilesContextMenuButton<FileInfo>(context, attrs) {
    override fun getModelName(model: FileInfo): String {
        return model.name
    }

    override fun canGenerate3dModel(model: FileInfo): Boolean {
        return FileInfoExtensions.canGenerate3dModel(model)
    }

    override fun canProcessPdf(model: FileInfo): Boolean {
        return FileInfoExtensions.canProcessPdf(model)
    }

    override fun canDownload(model: FileInfo): Boolean {
        return FileInfoExtensions.canDownload(model)
    }

    override fun canShare(model: FileInfo): Boolean {
        return FileInfoExtensions.canShare(model)
    }

    override fun canShareLink(model: FileInfo): Boolean {
        return FileInfoExtensions.canShareLink(model)
    }

    override fun canDelete(model: FileInfo): Boolean {
        return FileInfoExtensions.canDelete(model)
    }

    override fun canStartPhotogrammetry(model: FileInfo): Boolean {
        return FileInfoExtensions.canStartPhotogrammetryJob(model)
    }
}
