package com.zenbedor.perler.ui.perler

import android.graphics.Color
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * Samples the inside of grid cell (x, y), inset by `inset` of a cell so grid lines stay out, on a
 * step of about a tenth of a cell.
 */
private fun cellSamples(reader: BitmapPixelReader, x: Int, y: Int, grid: GridData, inset: Double): List<Pair<Int, Int>> {
    val step = max(1, (grid.gridSize / 10).roundToInt())
    val left = (grid.confirmedX + (x + inset) * grid.gridSize).roundToInt()
    val right = (grid.confirmedX + (x + 1 - inset) * grid.gridSize).roundToInt()
    val top = (grid.confirmedY + (y + inset) * grid.gridSize).roundToInt()
    val bottom = (grid.confirmedY + (y + 1 - inset) * grid.gridSize).roundToInt()
    return (top..bottom step step).flatMap { py -> (left..right step step).map { px -> px to py } }
        .filter { (px, py) -> px in 0 until reader.width && py in 0 until reader.height }
}

/**
 * The bead colour of a cell without its printed code: samples sorted by brightness, the middle
 * band averaged, so dark ink on light beads and light ink on dark beads both fall outside it.
 */
internal fun cellColor(reader: BitmapPixelReader, x: Int, y: Int, grid: GridData): Int {
    val samples = cellSamples(reader, x, y, grid, 0.15).map { (px, py) ->
        RobustRgb(reader.r(px, py).toDouble(), reader.g(px, py).toDouble(), reader.b(px, py).toDouble(), reader.luminance(px, py))
    }.sortedWith(RobustColorBrightnessComparator())
    if (samples.isEmpty()) return Color.WHITE
    val band = samples.subList((samples.size * 0.35).toInt(), max((samples.size * 0.65).toInt(), (samples.size * 0.35).toInt() + 1))
    return Color.rgb(band.map { it.red }.average().roundToInt(), band.map { it.green }.average().roundToInt(), band.map { it.blue }.average().roundToInt())
}

/**
 * Ink is what stands far off the cell's colour; every bead cell carries a code, so a cell without
 * ink is empty paper or background.
 */
internal fun cellHasInk(reader: BitmapPixelReader, x: Int, y: Int, grid: GridData, color: Int): Boolean {
    val samples = cellSamples(reader, x, y, grid, 0.2)
    val ink = samples.map { (px, py) ->
        val pixel = reader.pixel(px, py)
        RobustInkPoint(y, x, px, Color.red(pixel).toDouble(), Color.green(pixel).toDouble(), Color.blue(pixel).toDouble(), pixel.perceptualDistanceTo(color))
    }.sortedWith(RobustInkScoreComparator())
    // Three or more strong points (and 3% of the samples) rule out single noisy pixels.
    val needed = max(3, (samples.size * 0.03).roundToInt())
    return ink.size >= needed && ink[needed - 1].score > 150.0
}
