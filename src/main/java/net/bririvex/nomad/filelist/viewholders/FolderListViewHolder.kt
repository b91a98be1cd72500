/*
 * Folder row holder that adds no views beyond FolderViewHolder's.
 */
package net.bririvex.nomad.filelist.viewholders

import android.view.ViewGroup

class FolderListViewHolder(root: ViewGroup) : FolderViewHolder(root) {
}
