/*
 * Estimates which of every ten grid lines on each axis is drawn darker, by scoring how much darker
 * a line's center is than pixels on either side. detect rejects grids or regions that are too
 * small and returns Fallback for them. Otherwise it runs detectPhase once for vertical lines and
 * once for horizontal lines. detectPhase samples line indices, scores each with lineStrength,
 * groups the scores by index modulo the period, and returns the phase whose strongest scores
 * average highest.
 */
package com.zenbedor.perler.ui.perler

import android.graphics.Bitmap
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

class GridLineStyleDetector {
  fun detect(bitmap: Bitmap, grid: GridData, patternRect: PatternRect?): GridLineStyle {
    if (grid.gridSize < 8) return GridLineStyle.Fallback
    // Without a pattern rectangle the central 70% of the bitmap is searched, and clamping keeps
    // the region inside the bitmap.
    val region = (patternRect ?: centralRect(bitmap)).clamped(bitmap)
    // The region must span more than eight cells on both axes; with gridSize 10, a region 80
    // pixels wide is rejected.
    if (region.width <= grid.gridSize * 8 || region.height <= grid.gridSize * 8) {
      return GridLineStyle.Fallback
    }
    val reader = BitmapPixelReader(bitmap)
    val vertical = detectPhase(
      reader = reader,
      region = region,
      anchor = grid.confirmedX,
      gridSize = grid.gridSize,
      vertical = true,
      period = 10
    )
    val horizontal = detectPhase(
      reader = reader,
      region = region,
      anchor = grid.confirmedY,
      gridSize = grid.gridSize,
      vertical = false,
      period = 10
    )
    // The period stored here must equal the one passed to detectPhase, since the returned phases
    // are indices modulo it.
    return GridLineStyle(
      10,
      vertical,
      horizontal
    )
  }

  private fun centralRect(bitmap: Bitmap): PatternRect {
    return PatternRect(
      left = bitmap.width * 0.15,
      top = bitmap.height * 0.15,
      right = bitmap.width * 0.85,
      bottom = bitmap.height * 0.85
    )
  }

  private fun PatternRect.clamped(bitmap: Bitmap): PatternRect {
    return PatternRect(
      left = left.coerceIn(0.0, bitmap.width.toDouble()),
      top = top.coerceIn(0.0, bitmap.height.toDouble()),
      right = right.coerceIn(0.0, bitmap.width.toDouble()),
      bottom = bottom.coerceIn(0.0, bitmap.height.toDouble())
    )
  }

  private fun detectPhase(
    reader: BitmapPixelReader,
    region: PatternRect,
    anchor: Double,
    gridSize: Double,
    vertical: Boolean,
    period: Int
  ): Int? {
    val start = if (vertical) region.left else region.top
    val end = if (vertical) region.right else region.bottom
    // Line i sits at anchor + i * gridSize; with start 100, anchor 3 and gridSize 20, floor(4.85)
    // gives firstIndex 4.
    val firstIndex = floor((start - anchor) / gridSize).toInt()
    val lastIndex = ceil((end - anchor) / gridSize).toInt()
    // At least two full periods of lines are needed, so each phase can be seen more than once.
    if (lastIndex - firstIndex + 1 < period * 2) return null

    val sampleIndexes = sampledIndices((firstIndex..lastIndex).toList(), maxCount = 45)
    val phaseScores = List(period) { mutableListOf<Double>() }
    for (index in sampleIndexes) {
      val position = anchor + index * gridSize
      // Lines within 1.5 cells of the region edge are left out of scoring.
      if (position <= start + gridSize * 1.5 || position >= end - gridSize * 1.5) continue
      // Negative indices still map into 0..9; index -3 becomes phase 7.
      val phase = positiveModulo(index, period)
      phaseScores[phase].add(lineStrength(reader, region, position, gridSize, vertical))
    }

    // Average the strongest ~45% of line strengths for each phase.
    val averages = phaseScores.map { values ->
      if (values.isEmpty()) {
        // A phase with no usable samples scores 0.
        0.0
      } else {
        val sorted = values.sorted()
        // With 10 scores, lastIndex 9 * 0.55 = 4.95 truncates to 4, so sorted[4..9] (six values)
        // is averaged.
        val startIndex = max(0, (sorted.lastIndex * 0.55).toInt())
        sorted.subList(startIndex, sorted.size).average()
      }
    }
    // On ties maxByOrNull keeps the first maximum, so the lowest phase wins.
    return averages.indices.maxByOrNull { averages[it] }
  }

  private fun sampledIndices(indexes: List<Int>, maxCount: Int): List<Int> {
    if (indexes.size <= maxCount) return indexes
    // With 100 indices and maxCount 45 the step is 99 / 44 = 2.25, so the picks run 0, 2, 5, … up
    // to 99, always keeping the first and last.
    val step = (indexes.size - 1).toDouble() / (maxCount - 1)
    return List(maxCount) { indexes[(it * step).roundToInt()] }
  }

  private fun lineStrength(
    reader: BitmapPixelReader,
    region: PatternRect,
    position: Double,
    gridSize: Double,
    vertical: Boolean
  ): Double {
    val spanStart = if (vertical) region.top else region.left
    val spanEnd = if (vertical) region.bottom else region.right
    // The center band radius is held to 1..4 pixels, and the side offset is at least 3; gridSize
    // 30 gives radius 2 and offset 10.
    val centerRadius = max(1, min(4, (gridSize * 0.08).roundToInt()))
    val localDistance = max(3, (gridSize * 0.34).roundToInt())
    var total = 0.0
    val samples = 56
    // The 56 sample points are spread evenly from the span start to the span end, both ends
    // included.
    repeat(samples) { sampleIndex ->
      val t = sampleIndex.toDouble() / (samples - 1)
      val along = (spanStart + (spanEnd - spanStart) * t).roundToInt()
      val across = position.roundToInt()
      // Taking the minimum over the band still finds a thin line when the position is off by a
      // pixel or two.
      var centerLuminance = 255.0
      for (delta in -centerRadius..centerRadius) {
        val x = if (vertical) across + delta else along
        val y = if (vertical) along else across + delta
        centerLuminance = min(centerLuminance, reader.luminance(x, y))
      }
      val negativeX = if (vertical) across - localDistance else along
      val negativeY = if (vertical) along else across - localDistance
      val positiveX = if (vertical) across + localDistance else along
      val positiveY = if (vertical) along else across + localDistance
      val side = max(reader.luminance(negativeX, negativeY), reader.luminance(positiveX, positiveY))
      // The brighter side is compared with the darkest center pixel, and a center brighter than
      // both sides adds nothing.
      total += max(0.0, side - centerLuminance)
    }
    return total / samples
  }
}

/**
 * Returns a remainder from 0 up to modulus - 1 for a positive modulus; -13 mod 10 gives 7. A
 * modulus of 0 returns 0 instead of dividing.
 */
fun positiveModulo(value: Int, modulus: Int): Int {
  if (modulus == 0) return 0
  val result = value % modulus
  return if (result < 0) result + modulus else result
}
