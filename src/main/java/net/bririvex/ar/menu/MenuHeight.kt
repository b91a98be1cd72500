package net.bririvex.ar.menu

import android.content.Context
import net.bririvex.ar.R

/**
 * Height in pixels of an expanded bottom menu (tabs with their lists, or the light options).
 */
fun getMenuHeight(context: Context): Int = context.resources.getDimensionPixelSize(R.dimen.ar_menu_height)
