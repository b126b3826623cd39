/*
 * Supplies a bead cell's y coordinate as a sort key for compareBy.
 */
package com.zenbedor.perler.ui.perler

internal object BucketCellYSelector : (OCRBeadCell) -> Comparable<*> {
    override fun invoke(cell: OCRBeadCell): Comparable<*> = cell.y
}
