/*
 * Selector yielding a cell's x coordinate as a sort key.
 */
package com.zenbedor.perler.ui.perler

internal object GridAdjustmentScreenUnclassifiedByX : (OCRBeadCell) -> Comparable<*> { override fun invoke(cell: OCRBeadCell): Comparable<*> = cell.x }
