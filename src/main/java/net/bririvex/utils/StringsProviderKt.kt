/*
 * Fills EmptyLayoutStringsProvider's shared fields with four strings resolved through the given
 * Context; they are read once, so a later locale change needs another call to refresh them.
 */
@file:JvmName("StringsProviderKt")

package net.bririvex.utils

import android.content.Context
import net.bririvex.nomad.R
import net.bririvex.widgets.emptylayout.EmptyLayoutStringsProvider

fun initWidgetsModuleStrings(context: Context) {
    EmptyLayoutStringsProvider.offlineTitle = context.getString(R.string.annotate_offline_title)
    EmptyLayoutStringsProvider.emptyFolderTitle = context.getString(R.string.filelist_empty_list_title)
    EmptyLayoutStringsProvider.emptyProjectTitle = context.getString(R.string.no_measurements)
    EmptyLayoutStringsProvider.emptyProjectText = context.getString(R.string.empty_measure_screen_text)
}
