/*
 * Describes a storage root and converts it to a navigation dropdown entry built only from its name
 * and icon resources.
 */
package net.bririvex.folderchooser.model

import net.bririvex.widgets.navigationdropdown.NavigationItem

data class RootData(
	val rootPath: String,
	val rootUri: String,
	val rootIconResId: Int,
	val rootNameResId: Int,
	val isDefault: Boolean
) {
	fun toNavigationItem(): NavigationItem {
		return NavigationItem(rootNameResId, rootIconResId)
	}
}
