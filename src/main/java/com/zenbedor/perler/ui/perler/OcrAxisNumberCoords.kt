package com.zenbedor.perler.ui.perler

import android.graphics.Rect

/**
 * Where the axis numbers put the pattern: bounds in pixels, the ruler rows and columns, the "x,y"
 * coordinates of the numbers on them, and the first and last pattern column and row (inclusive).
 */
internal data class OcrAxisNumberCoords(
    val bounds: Rect,
    val excludedRows: Set<Int>,
    val excludedCols: Set<Int>,
    val excludedCoordinates: Set<String>,
    val minCol: Int,
    val maxCol: Int,
    val minRow: Int,
    val maxRow: Int,
)
