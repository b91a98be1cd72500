/*
 * Adapts the generic file name dialog for measurements, supplying its own hint, its own title and
 * a default name that avoids existing JSON files.
 */
package net.bririvex.measuring.dialogs

import java.io.File
import net.bririvex.measuring.R
import net.bririvex.widgets.dialogs.FileNameChoosingDialog

class MeasurementNameChoosingDialog : FileNameChoosingDialog() {

    override fun getHintResId(): Int? {
        return R.string.measuring_measurement_name
    }

    override fun getTitleResId(): Int {
        return R.string.measuring_measurement_title
    }

    /**
     * Counts up from 1 and takes the first free number, e.g. with only " 2" taken it returns the
     * base name plus " 1".
     */
    override fun getDefaultName(currentFolder: String): String {
        val baseName = getString(R.string.measuring_default_measurement_name)
        var i = 1
        while (fileExists(currentFolder, "$baseName $i")) {
            i++
        }
        return "$baseName $i"
    }

    override fun fileExists(currentFolder: String, fileName: String): Boolean {
        // Looks only for the name with ".json" appended, inside currentFolder.
        val newFile = File(currentFolder, "$fileName.json")
        return newFile.exists()
    }
}
