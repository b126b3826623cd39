/*
 * Selector yielding a cell's y coordinate as a sort key.
 */
package com.zenbedor.perler.ui.perler

internal object GridAdjustmentScreenRemoveSelectedByY : (OCRBeadCell) -> Comparable<*> { override fun invoke(cell: OCRBeadCell): Comparable<*> = cell.y }
