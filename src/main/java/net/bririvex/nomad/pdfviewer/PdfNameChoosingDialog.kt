/*
 * Save-name dialog for PDFs that sets the title, shows no hint, never reports a name clash, and
 * pre-fills the view model's default name, or an empty string when there is none.
 */
package net.bririvex.nomad.pdfviewer

import net.bririvex.nomad.R
import net.bririvex.widgets.dialogs.FileNameChoosingDialog

class PdfNameChoosingDialog : FileNameChoosingDialog() {
    override fun getTitleResId(): Int {
        return R.string.save_dlg_text
    }

    override fun getHintResId(): Int? {
        return null
    }

    override fun fileExists(currentFolder: String, fileName: String): Boolean {
        return false
    }

    override fun getDefaultName(currentFolder: String): String {
        return viewModel.viewState.value?.defaultName ?: ""
    }
}
