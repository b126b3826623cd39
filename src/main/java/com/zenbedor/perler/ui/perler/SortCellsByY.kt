/*
 * Sort key that orders bead cells by their y value.
 */
package com.zenbedor.perler.ui.perler

private object SortCellsByY : (OCRBeadCell) -> Comparable<*> {
    override fun invoke(cell: OCRBeadCell): Comparable<*> = cell.y

}
