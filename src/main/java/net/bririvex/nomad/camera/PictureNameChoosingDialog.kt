/*
 * Supplies a timestamped default .jpg name for a photo and checks whether a chosen name already
 * exists in a folder. It normalizes the extension, joins folder and name into a resource URI,
 * converts that URI to a local path, and asks FileManager about the path and name.
 */
package net.bririvex.nomad.camera

import net.bririvex.ResourceUriComposer
import net.bririvex.measuring.getTimeStamp
import net.bririvex.nomad.R
import net.bririvex.nomad.data.FileManager
import net.bririvex.utils.Paths
import net.bririvex.utils.StringExtensions
import net.bririvex.widgets.dialogs.FileNameChoosingDialog

class PictureNameChoosingDialog : FileNameChoosingDialog() {

    override fun getDefaultName(currentFolder: String): String = "Nomad_${getTimeStamp()}.jpg"

    override fun fileExists(currentFolder: String, fileName: String): Boolean {
        // Both the path and the name passed to FileManager use the normalized name.
        val correctFileName = with(StringExtensions) { fileName.appendIfMissing(".jpg") }
        val filePath = composeFileLocalPathForFile(currentFolder, correctFileName)
        return FileManager.getInstance().doesFileExists(filePath, correctFileName)
    }

    private fun composeFileLocalPathForFile(parentFolder: String, fileName: String): String {
        // Plain concatenation adds no separator, so currentFolder must already end with one.
        val filePath = parentFolder + fileName
        val filePathUri = ResourceUriComposer.composeResourceUriFromUserPrefix(filePath, false)
        return Paths.composeLocalFilePath(filePathUri)
    }

    override fun getTitleResId(): Int = R.string.camera_screen_enter_file_name
    override fun getHintResId(): Int? = null
}
