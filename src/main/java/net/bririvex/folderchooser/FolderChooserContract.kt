package net.bririvex.folderchooser

import androidx.lifecycle.LiveData
import net.bririvex.folderchooser.model.DirectoryData
import net.bririvex.folderchooser.model.RootData
import net.bririvex.folderchooser.presenter.FolderChooserViewModel

/**
 * The folder chooser's screen and the view model behind it.
 */
interface FolderChooserContract {

    interface View<T : FolderChooserViewModel> {
        val viewModel: T
    }

    interface Presenter {
        val viewState: LiveData<ViewState>

        val isInRoot: Boolean

        fun changeDirectory(directoryData: DirectoryData)

        fun changeRoot(root: RootData)

        fun goToPreviousDir()

        /**
         * Index of a breadcrumb component; -1 is the root itself.
         */
        fun goToDir(dirIndex: Int)

        fun getCurrentDirectory(): DirectoryData
    }
}
