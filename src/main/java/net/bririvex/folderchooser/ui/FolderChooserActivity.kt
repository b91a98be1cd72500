/*
 * Supplies the plain, non-network view model to the base activity, obtained lazily through
 * ViewModelProviders.
 */
package net.bririvex.folderchooser.ui

import androidx.lifecycle.ViewModelProviders

import net.bririvex.folderchooser.presenter.FolderChooserViewModel

class FolderChooserActivity : FolderChooserActivityBase<FolderChooserViewModel>() {
    override val viewModel by lazy {
        ViewModelProviders.of(this).get(FolderChooserViewModel::class.java)
    }
}
