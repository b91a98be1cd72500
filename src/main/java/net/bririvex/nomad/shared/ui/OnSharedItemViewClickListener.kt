/*
 * Callbacks for a shared item's context menu. One set performs an action on a UISharedModel. A
 * matching set of can checks decides which of those actions are offered for that model.
 */
package net.bririvex.nomad.shared.ui

interface OnSharedItemViewClickListener {
    fun onItemClicked(model: UISharedModel, itemPosition: Int)
    fun onItemLongClicked()
    fun deleteSelectedItem(model: UISharedModel)
    fun shareSelectedItem(model: UISharedModel)
    fun shareLinkForSelectedItem(model: UISharedModel)
    fun processSelectedItem(model: UISharedModel)
    fun generate3dModelForSelectedItem(model: UISharedModel)
    fun downloadSelectedItem(model: UISharedModel)
    fun photogrammetrySelectedItem(model: UISharedModel)

    fun canDelete(model: UISharedModel): Boolean
    fun canShare(model: UISharedModel): Boolean
    fun canShareLink(model: UISharedModel): Boolean
    fun canProcessPdf(model: UISharedModel): Boolean
    fun canGenerate3dModel(model: UISharedModel): Boolean
    fun canDownload(model: UISharedModel): Boolean

}
