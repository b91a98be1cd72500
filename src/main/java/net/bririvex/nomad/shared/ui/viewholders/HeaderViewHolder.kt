/*
 * Section header holder that looks up no child views of its own.
 */
package net.bririvex.nomad.shared.ui.viewholders

import android.view.View

import net.bririvex.widgets.sectionedrecyclerviewadapter.SectionedViewHolder

class HeaderViewHolder(view: View) : SectionedViewHolder(view)
