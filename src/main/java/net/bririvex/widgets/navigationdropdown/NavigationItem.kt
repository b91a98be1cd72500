/*
 * Holds the string and drawable resource ids for one dropdown row.
 */
package net.bririvex.widgets.navigationdropdown

open class NavigationItem(val nameId: Int, val drawableId: Int)
