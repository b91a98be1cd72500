/*
 * Mutable holder pairing a DataState with UI models; starts as LoadingRoot with an empty list.
 */
package net.bririvex.nomad.shared.data

import net.bririvex.nomad.shared.ui.UISharedModel

data class AssetsData(var state: DataState = LoadingRoot, var models: List<UISharedModel> = listOf())
