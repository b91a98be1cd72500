/*
 * Pushes overlapping labels apart in place, pair by pair: for each ordered pair whose boxes
 * intersect, both boxes and text starts shift in opposite directions by half the overlap, and the
 * same list is returned.
 */
package net.bririvex.nomad.measure.export.pdf

import android.graphics.RectF

/**
 * Moves the labels apart if necessary.
 */
internal fun MutableList<Label>.makeLabelsDisjoint(): List<Label> {
    indices.forEach { labelIndex ->
        indices.forEach { otherLabelIndex ->
            val label = this[labelIndex]
            // Both entries are re-read on each pass, so later pairs see shifts already applied.
            val otherLabel = this[otherLabelIndex]

            if (label.labelsIntersect(otherLabel)) {
                val commonRectangle = RectF(label.labelBound).also {
                    // intersect overwrites its receiver, hence the copy of the label's bound.
                    it.intersect(otherLabel.labelBound)
                }
                val offset = getOffset(label, commonRectangle)
                val offsetX = offset.first
                val offsetY = offset.second

                applyOffset(label, offsetX, offsetY, labelIndex)
                applyOffset(otherLabel, -offsetX, -offsetY, otherLabelIndex)
            }
        }
    }
    return this
}

private fun getOffset(label: Label, intersection: RectF): Pair<Float, Float> {
    // E.g. x-bounds 0..10 and 6..16 overlap at 6..10; its center 8 exceeds 5, so offsetX is -2 and
    // the boxes become -2..8 and 8..18, just touching.
    val factorX = if (intersection.centerX() > label.labelBound.centerX()) -1 else 1
    val factorY = if (intersection.centerY() > label.labelBound.centerY()) -1 else 1
    val offsetX = factorX * intersection.width() / 2
    val offsetY = factorY * intersection.height() / 2
    return Pair(offsetX, offsetY)
}

private fun MutableList<Label>.applyOffset(label: Label, offsetX: Float, offsetY: Float, labelIndex: Int) {
    // offset shifts the existing RectF in place, and the copy keeps that same object.
    val labelBound = label.labelBound.apply { offset(offsetX, offsetY) }
    val textStart = label.textStart.offset(offsetX, offsetY)

    this[labelIndex] = label.copy(labelBound = labelBound, textStart = textStart)
}

private fun Label.labelsIntersect(otherLabel: Label) =
    labelBound.isDifferentFrom(otherLabel.labelBound) &&
        RectF.intersects(labelBound, otherLabel.labelBound)
