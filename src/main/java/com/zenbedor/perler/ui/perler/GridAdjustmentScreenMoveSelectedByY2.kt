package com.zenbedor.perler.ui.perler

/**
 * Same y key as GridAdjustmentScreenMoveSelectedByY, kept as a separate object.
 */
internal object GridAdjustmentScreenMoveSelectedByY2 : Function1<OCRBeadCell, Comparable<*>> { override fun invoke(it: OCRBeadCell): Comparable<*> = it.y; }
