package com.zenbedor.perler.ui.perler

import android.graphics.Color
import kotlin.math.roundToInt

/**
 * Mean colour of the confident cells (of all cells when none is confident), so healed guesses do
 * not pull a bucket's colour away from what was read.
 */
internal fun meanCellColor(cells: List<OCRBeadCell>): Int {
    val cluster = Cluster()
    cells.filter { it.isConfident }.ifEmpty { cells }.forEach { cell ->
        cluster.count++
        cluster.red += Color.red(cell.color)
        cluster.green += Color.green(cell.color)
        cluster.blue += Color.blue(cell.color)
    }
    if (cluster.count == 0) return Color.WHITE
    return Color.rgb((cluster.red / cluster.count).roundToInt(), (cluster.green / cluster.count).roundToInt(), (cluster.blue / cluster.count).roundToInt())
}

/** The bucket holding these cells, its colour recomputed from them. */
internal fun OCRColorBucket.withCells(cells: List<OCRBeadCell>): OCRColorBucket =
    copy(cells = cells, representativeColor = meanCellColor(cells))
