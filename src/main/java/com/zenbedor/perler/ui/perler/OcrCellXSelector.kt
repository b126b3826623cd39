/*
 * Supplies an OCR bead cell's x coordinate as a sort key for compareBy.
 */
package com.zenbedor.perler.ui.perler

internal object OcrCellXSelector : (OCRBeadCell) -> Comparable<*> {
    override fun invoke(cell: OCRBeadCell): Comparable<*> = cell.x
}
