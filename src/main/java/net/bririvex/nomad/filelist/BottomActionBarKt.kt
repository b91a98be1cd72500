/*
 * Dialog dismiss selection flags, with KEEP at 0 and REMOVE one above it, plus a string key.
 */
@file:JvmName("BottomActionBarKt")

package net.bririvex.nomad.filelist

const val DIALOG_DISMISS_SELECTION_KEEP = 0

const val DIALOG_DISMISS_SELECTION_REMOVE = DIALOG_DISMISS_SELECTION_KEEP + 1

const val DIALOG_DISMISS_SELECTION_KEY = "DialogDismissSelection"
