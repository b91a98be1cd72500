/*
 * Bundle keys and dialog tags; CREATE_MEASURE_PROJECT_DIALOG as the tag switches the
 * already-exists error text.
 */
@file:JvmName("FolderNameValidationDialogKt")

package net.bririvex.nomad.data.dialogs

const val CURRENT_FOLDER_KEY = "CURRENT_FOLDER"
const val CREATE_FOLDER_DIALOG = "CreateFolderDialog"
const val CREATE_MEASURE_PROJECT_DIALOG = "CreateMeasureProjectDialog"
const val CURRENT_DIALOG_TAG = "CURRENT_DIALOG"
const val PHOTOGRAMMETRY_DIALOG = "PhotogrammetryFolderDialog"
