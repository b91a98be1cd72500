/*
 * Checks FolderChooserViewModel against a fixed folder tree served through
 * ResourceProvider.folderDataProvider, which each test sets before any call. The provider records
 * every URI it is asked for and returns the matching DirectoryData at once. Going by the asserts,
 * the view model keeps a stack of visited folders: changeDirectory pushes, goToPreviousDir and
 * goToDir pop, and changeRoot starts over. Each resulting state is reported through viewState.
 */
package net.bririvex.folderchooser

import io.reactivex.Single
import net.bririvex.folderchooser.bridge.ResourceProvider
import net.bririvex.folderchooser.model.DirectoryData
import net.bririvex.folderchooser.model.RootData
import net.bririvex.folderchooser.presenter.FolderChooserViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The folder chooser walks the folders its data provider hands it (the host sets the provider
 * through the bridge) and returns the folder the user is in.
 */
@RunWith(RobolectricTestRunner::class)
class FolderChooserViewModelTest {

    /**
     * Tree under the home root: Docs holds Plans, and archive sits beside Docs; the other root has
     * no subfolders.
     */
    private val plans = dir("Plans", "home:/Docs/Plans")
    private val docs = dir("Docs", "home:/Docs", plans)
    private val archive = dir("archive", "home:/archive")
    private val home = dir("/", "home:/", docs, archive)
    private val shared = dir("/", "dropbox:/")
    /**
     * getValue throws for a URI not in this map, so any request outside the tree fails the test.
     */
    private val folders = listOf(home, docs, plans, archive, shared).associateBy { it.uri }
    private val requested = mutableListOf<String>()

    /**
     * Only homeRoot has true as its last argument, and init with only the other root throws, so a
     * root marked like homeRoot is needed.
     */
    private val homeRoot = RootData("home/", "home:/", 0, 1, true)
    private val dropboxRoot = RootData("dropbox/", "dropbox:/", 0, 2, false)

    private val viewModel = FolderChooserViewModel()

    @Before
    fun setUp() {
        // Set in @Before because the provider lives on a shared object; the last test replaces it
        // with one that never answers.
        ResourceProvider.folderDataProvider = { uri ->
            requested += uri
            Single.just(folders.getValue(uri))
        }
    }

    @Test
    fun walksDownAndBackAndReturnsTheChosenFolder() {
        // The other root is passed first, yet home becomes current. The subfolders come back as
        // archive then Docs, where a case-sensitive order would put Docs first, since capital D
        // sorts before small a.
        viewModel.init(listOf(dropboxRoot, homeRoot))
        assertEquals(homeRoot, viewModel.viewState.value!!.currentRoot)
        // Sorted by name without regard to case.
        assertEquals(SubdirsList(listOf(archive, docs)), viewModel.viewState.value!!.listState)
        assertTrue(viewModel.isInRoot)

        viewModel.changeDirectory(docs)
        viewModel.changeDirectory(plans)
        assertEquals(NoSubdirs, viewModel.viewState.value!!.listState)
        assertEquals("/Docs/Plans", viewModel.viewState.value!!.currentDirPath)
        // The path is the part of the URI after the colon, as dir builds it.
        assertEquals("home:/Docs/Plans", viewModel.getCurrentDirectory().uri)

        viewModel.goToPreviousDir()
        assertEquals("home:/Docs", viewModel.getCurrentDirectory().uri)
        assertEquals(SubdirsList(listOf(plans)), viewModel.viewState.value!!.listState)
        assertFalse(viewModel.isInRoot)
        // Going back asks the provider for Docs again instead of reusing the earlier result, so
        // the log has four entries.
        assertEquals(listOf("home:/", "home:/Docs", "home:/Docs/Plans", "home:/Docs"), requested)
    }

    @Test
    fun breadcrumbJumpsAndRootChanges() {
        viewModel.init(listOf(homeRoot, dropboxRoot))
        viewModel.changeDirectory(docs)
        viewModel.changeDirectory(plans)

        // Stack root, Docs, Plans: index 2 goes back to Docs.
        viewModel.goToDir(2)
        assertEquals("home:/Docs", viewModel.getCurrentDirectory().uri)
        // -1 goes to the root itself.
        viewModel.goToDir(-1)
        assertTrue(viewModel.isInRoot)
        assertEquals("home:/", viewModel.getCurrentDirectory().uri)

        // Changing the root loads the new root's folder, which has no subfolders, so the list is
        // NoSubdirs.
        viewModel.changeRoot(dropboxRoot)
        assertEquals(dropboxRoot, viewModel.viewState.value!!.currentRoot)
        assertEquals(NoSubdirs, viewModel.viewState.value!!.listState)
        assertEquals("dropbox:/", viewModel.getCurrentDirectory().uri)
    }

    @Test
    fun inputWaitsWhileAFolderIsLoadingAndADefaultRootIsRequired() {
        assertThrows(IllegalStateException::class.java) {
            // No root in this list is marked like homeRoot, so init throws IllegalStateException.
            viewModel.init(listOf(dropboxRoot))
        }

        viewModel.init(listOf(homeRoot))
        // A Single that never emits leaves the next folder load pending forever.
        ResourceProvider.folderDataProvider = { Single.never() }
        viewModel.changeDirectory(docs)
        assertEquals(Loading, viewModel.viewState.value!!.listState)
        // Back and breadcrumb moves are ignored while a folder loads: the list stays Loading, and
        // relativePath stays /Docs, the folder asked for before its contents arrived.
        viewModel.goToPreviousDir()
        viewModel.goToDir(-1)
        assertEquals(Loading, viewModel.viewState.value!!.listState)
        assertEquals("/Docs", viewModel.viewState.value!!.relativePath)
    }

    private fun dir(name: String, uri: String, vararg subdirs: DirectoryData) =
        DirectoryData(name, uri, uri.substringAfter(":"), subdirs.toList(), true)
}
