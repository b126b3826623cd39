package com.zenbedor.perler.ui.perler

/**
 * Same x key as GridAdjustmentScreenMoveSelectedByX, for the cells of the new bucket moveSelected makes.
 */
internal object GridAdjustmentScreenNewBucketByX : (OCRBeadCell) -> Comparable<*> { override fun invoke(cell: OCRBeadCell): Comparable<*> = cell.x }
