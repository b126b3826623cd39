package com.zenbedor.perler.ui.perler

/**
 * Same y key as GridAdjustmentScreenMoveSelectedByY, for the cells of the new bucket moveSelected makes.
 */
internal object GridAdjustmentScreenNewBucketByY : (OCRBeadCell) -> Comparable<*> { override fun invoke(cell: OCRBeadCell): Comparable<*> = cell.y }
