/*
 * Joins both folder-dialog callback interfaces into the one type DialogDelegate takes.
 */
package net.bririvex.nomad.data.dialogs

interface FileListDialogInteractor: CreateFolderInteractor, PhotogrammetryInteractor
