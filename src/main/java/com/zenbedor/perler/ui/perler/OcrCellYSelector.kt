/*
 * Supplies an OCR bead cell's y coordinate as a sort key for compareBy.
 */
package com.zenbedor.perler.ui.perler

internal object OcrCellYSelector : (OCRBeadCell) -> Comparable<*> {
    override fun invoke(cell: OCRBeadCell): Comparable<*> = cell.y
}
