package net.bririvex.nomad.filelist.viewholders

import android.view.ViewGroup

/**
 * View holder for folder item
 */
open class FolderViewHolder(root: ViewGroup): BaseViewHolder(root)
