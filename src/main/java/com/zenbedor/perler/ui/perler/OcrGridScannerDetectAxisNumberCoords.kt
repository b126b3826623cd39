package com.zenbedor.perler.ui.perler

import android.graphics.Rect
import kotlin.math.roundToInt

/**
 * Finds the rulers among the number readings (cells labelled with the number): a row holding at
 * least three numbers that count along with the columns (same column minus value) is a column
 * ruler, and likewise for rows. Rulers are not pattern cells; their numbers, counted from 1, give
 * the pattern's first and last column or row, and a ruler in the first half of the scan bounds the
 * pattern from that side. Without rulers the whole scan range is kept.
 */
internal fun detectAxisNumberCoords(
    numberReadingsByGridKey: Map<String, OCRBeadCell>,
    startGridX: Int,
    endGridX: Int,
    startGridY: Int,
    endGridY: Int,
    scanRect: Rect,
    grid: GridData,
): OcrAxisNumberCoords {
    val numbers = numberReadingsByGridKey.values.mapNotNull { cell -> cell.label.toIntOrNull()?.let { PositionedLabel(it, cell.label, cell.x, cell.y) } }
    val colRulers = rulers(numbers, { it.gridY }, { it.gridX })
    val rowRulers = rulers(numbers, { it.gridX }, { it.gridY })
    val (minCol, maxCol) = patternRange(startGridX, endGridX - 1, colRulers, rowRulers.keys)
    val (minRow, maxRow) = patternRange(startGridY, endGridY - 1, rowRulers, colRulers.keys)
    val bounds = if (colRulers.isEmpty() && rowRulers.isEmpty()) Rect(scanRect) else Rect(
        (grid.confirmedX + minCol * grid.gridSize).roundToInt(),
        (grid.confirmedY + minRow * grid.gridSize).roundToInt(),
        (grid.confirmedX + (maxCol + 1) * grid.gridSize).roundToInt(),
        (grid.confirmedY + (maxRow + 1) * grid.gridSize).roundToInt(),
    ).intersected(scanRect, Int.MAX_VALUE, Int.MAX_VALUE)
    return OcrAxisNumberCoords(
        bounds = bounds,
        excludedRows = colRulers.keys,
        excludedCols = rowRulers.keys,
        // Lone numbers inside the pattern are misread codes, left for healCells to place by colour.
        excludedCoordinates = numbers.filter { it.gridY in colRulers || it.gridX in rowRulers }.map { "${it.gridX},${it.gridY}" }.toSet(),
        minCol = minCol, maxCol = maxCol, minRow = minRow, maxRow = maxRow,
    )
}

/**
 * Rulers keyed by their line (row for a column ruler); each value is the pattern range its numbers
 * span along the line, from the cell of number 1 (or 0 when printed) to the largest number's cell.
 */
private fun rulers(numbers: List<PositionedLabel>, line: (PositionedLabel) -> Int, along: (PositionedLabel) -> Int): Map<Int, IntRange> =
    numbers.groupBy(line).mapNotNull { (lineIndex, readings) ->
        val offset = readings.groupingBy { along(it) - it.index }.eachCount().maxByOrNull { it.value }?.takeIf { it.value >= 3 }?.key
            ?: return@mapNotNull null
        val counted = readings.filter { along(it) - it.index == offset }.map { it.index }
        lineIndex to (offset + minOf(counted.min(), 1))..(offset + counted.max())
    }.toMap()

/**
 * Narrows first..last to what the rulers along this axis span, then past the crossing rulers:
 * one in the first half of the range bounds it from the start, else from the end.
 */
private fun patternRange(first: Int, last: Int, along: Map<Int, IntRange>, crossing: Set<Int>): Pair<Int, Int> {
    var start = along.values.minOfOrNull { it.first }?.coerceAtLeast(first) ?: first
    var end = along.values.maxOfOrNull { it.last }?.coerceAtMost(last) ?: last
    val middle = (first + last) / 2.0
    crossing.forEach { ruler -> if (ruler <= middle) start = maxOf(start, ruler + 1) else end = minOf(end, ruler - 1) }
    return start to end
}

/**
 * Whether grid cell (x, y) belongs to the region: wholly inside it when requireFullCell (one pixel
 * of rounding allowed), otherwise by its centre.
 */
internal fun containsGridCell(bounds: Rect, x: Int, y: Int, grid: GridData, requireFullCell: Boolean): Boolean {
    val left = grid.confirmedX + x * grid.gridSize
    val top = grid.confirmedY + y * grid.gridSize
    return if (requireFullCell) left >= bounds.left - 1 && top >= bounds.top - 1 && left + grid.gridSize <= bounds.right + 1 && top + grid.gridSize <= bounds.bottom + 1
    else (left + grid.gridSize / 2).let { it >= bounds.left && it < bounds.right } && (top + grid.gridSize / 2).let { it >= bounds.top && it < bounds.bottom }
}
