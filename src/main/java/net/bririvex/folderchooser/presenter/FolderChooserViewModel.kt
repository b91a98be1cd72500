/*
 * Lets the user browse folders under a chosen root. Each navigation call updates viewState, then
 * obtainDirectoryData loads the target through ResourceProvider.folderDataProvider. A successful
 * load publishes the sorted subdirectories and pushes the loaded DirectoryData onto
 * directoriesStack, whose top is the current directory. init must run first, because currentRoot
 * throws while viewState has no value.
 */
package net.bririvex.folderchooser.presenter

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable

import net.bririvex.folderchooser.FolderChooserContract
import net.bririvex.folderchooser.Loading
import net.bririvex.folderchooser.NoSubdirs
import net.bririvex.folderchooser.SubdirsList
import net.bririvex.folderchooser.ViewState
import net.bririvex.folderchooser.bridge.ResourceProvider
import net.bririvex.folderchooser.model.DirectoryData
import net.bririvex.folderchooser.model.RootData

open class FolderChooserViewModel : ViewModel(), FolderChooserContract.Presenter {
    override val viewState: MutableLiveData<ViewState> = MutableLiveData()

    /**
     * Entries are pushed only when a load succeeds, so the stack stays empty until the first load
     * completes.
     */
    private var directoriesStack: MutableList<DirectoryData> = ArrayList()

    private val disposables = CompositeDisposable()

    fun init(roots: List<RootData>) {
        // Takes the first root flagged isDefault; if there is none, the call throws before any
        // state is set.
        val defaultRoot = roots.firstOrNull { it.isDefault }
                ?: throw IllegalStateException("Default root is not set!")
        viewState.value = ViewState(
                "", defaultRoot, Loading, roots
        )
        obtainDirectoryData(defaultRoot.rootUri)
    }

    override fun changeDirectory(directoryData: DirectoryData) {
        viewState.value = viewState.value?.copy(relativePath = directoryData.relativePath)
        obtainDirectoryData(directoryData.uri)
    }

    override fun changeRoot(root: RootData) {
        viewState.value = viewState.value?.copy(currentRoot = root)
        changeDirectoryToRoot()
    }

    override val isInRoot: Boolean
        get() = if (directoriesStack.size > 0) {
            directoriesStack.last().uri == currentRoot.rootUri
        } else {
            true
        }

    override fun goToPreviousDir() {
        // Returning while Loading keeps the stack from being edited before the pending load pushes
        // its result.
        if (viewState.value?.listState is Loading) return
        // Drop the current directory, then reload the previous one (it is pushed again once loaded)
        pop(directoriesStack)
        // Needs at least two entries: with only one, the second pop throws
        // IndexOutOfBoundsException.
        changeDirectory(pop(directoriesStack))
    }

    override fun goToDir(dirIndex: Int) {
        if (viewState.value?.listState is Loading || directoriesStack.isEmpty()) return
        // An index of -1 clears the stack and reloads the root; any other index truncates the
        // stack at that position.
        if (dirIndex == -1) {
            changeDirectoryToRoot()
        } else {
            changeToSelectedDirectory(dirIndex)
        }
    }

    private fun changeDirectoryToRoot() {
        directoriesStack.clear()
        changeDirectory(rootDirectoryData)
    }

    override fun getCurrentDirectory(): DirectoryData =
            if (directoriesStack.isNotEmpty()) directoriesStack.last() else rootDirectoryData

    private val rootDirectoryData: DirectoryData
        get() = DirectoryData("/", currentRoot.rootUri, "/", listOf(), true)

    private val currentRoot: RootData
        get() = viewState.value?.currentRoot ?: throw IllegalStateException("Default root is not set!")

    private fun changeToSelectedDirectory(dirIndex: Int) {
        // Keep only the entries before dirIndex; the last of them is reloaded and pushed again
        directoriesStack = directoriesStack.subList(0, dirIndex)
        // For example, stack [A,B,C] with dirIndex 2 keeps [A,B], pops B and reloads it, ending as
        // [A,B] again; dirIndex 0 leaves an empty list, so last() throws.
        val selectedDirectoryData = directoriesStack.last()
        pop(directoriesStack)
        changeDirectory(selectedDirectoryData)
    }

    private fun obtainDirectoryData(dirUri: String): Disposable {
        // Loading is published before the request so that the navigation guards block further
        // moves until a result arrives.
        viewState.value = viewState.value?.copy(listState = Loading)
        val folderBridge = ResourceProvider.folderDataProvider
        return folderBridge.invoke(dirUri)
                .subscribe({ directoryData ->
                    val sortedSubdirectories = sortByName(directoryData.subdirectories)
                    val listState = if (sortedSubdirectories.isNotEmpty()) {
                        SubdirsList(sortedSubdirectories)
                    } else {
                        NoSubdirs
                    }
                    viewState.value = viewState.value?.copy(listState = listState)
                    // Pushed only on success; on error nothing is pushed, so the previous top
                    // stays the current directory.
                    directoriesStack.add(directoryData)
                }, { error ->
                    error.printStackTrace()
                    viewState.value = viewState.value?.copy(listState = NoSubdirs)
                }).also { disposables.add(it) }
    }

    /**
     * Sorts case-insensitively by directoryName, so "beta", "Alpha" becomes "Alpha", "beta".
     */
    private fun sortByName(list: List<DirectoryData>) =
            list.sortedWith(Comparator { data1, data2 ->
                String.CASE_INSENSITIVE_ORDER.compare(
                        data1.directoryName,
                        data2.directoryName
                )
            })

    override fun onCleared() {
        // Disposes pending loads so their callbacks no longer write viewState after the ViewModel
        // is cleared.
        disposables.clear()
        super.onCleared()
    }

    fun <T> pop(stack: MutableList<T>): T {
        if (stack.size < 1) throw IndexOutOfBoundsException("Stack is empty")
        // Removes the last element, using an index taken from directoriesStack, which is the list
        // every call here passes.
        return stack.removeAt(directoriesStack.size - 1)
    }
}
