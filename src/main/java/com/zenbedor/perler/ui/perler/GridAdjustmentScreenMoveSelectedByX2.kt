package com.zenbedor.perler.ui.perler

/**
 * Same x key as GridAdjustmentScreenMoveSelectedByX, kept as a separate object.
 */
internal object GridAdjustmentScreenMoveSelectedByX2 : Function1<OCRBeadCell, Comparable<*>> { override fun invoke(it: OCRBeadCell): Comparable<*> = it.x; }
