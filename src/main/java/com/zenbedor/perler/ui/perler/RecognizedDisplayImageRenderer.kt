/*
 * Draws the recognized bead cells as a numbered pattern chart on a new white bitmap the size of
 * the source image, with each cell placed where the grid maps it. render flattens the buckets into
 * cells and finds their bounding box in grid units. It then paints ruler bands, 1-based ruler
 * numbers, filled and labeled cells, and finally grid lines over the fills. The helpers build
 * centered bold monospace paints and center text inside a rect.
 */
package com.zenbedor.perler.ui.perler

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import kotlin.math.max
import kotlin.math.min

object RecognizedDisplayImageRenderer {

    fun render(
        buckets: List<OCRColorBucket>,
        imageWidth: Int,
        imageHeight: Int,
        grid: GridData
    ): Bitmap? {
        // Returns null for degenerate image sizes or a grid step of one pixel or less, and again
        // below when no bucket has any cells.
        if (imageWidth <= 1 || imageHeight <= 1 || grid.gridSize <= 1.0) return null
        // Each cell takes its bucket's label and representative color, not its own. Cells at the
        // same position are drawn in bucket order, so later ones cover earlier ones.
        val cells = buckets.flatMap { bucket ->
            bucket.cells.map { RenderCell(it.x, it.y, bucket.label, bucket.representativeColor) }
        }
        if (cells.isEmpty()) return null

        val minX = cells.minOf { it.x }
        val maxX = cells.maxOf { it.x }
        val minY = cells.minOf { it.y }
        val maxY = cells.maxOf { it.y }
        val columns = maxX - minX + 1
        val rows = maxY - minY + 1
        val gridSize = grid.gridSize.toFloat()
        // The chart starts at the first occupied column: confirmedX 10, minX 3 and gridSize 20
        // give patternLeft 70.
        val patternLeft = grid.confirmedX.toFloat() + minX * gridSize
        val patternTop = grid.confirmedY.toFloat() + minY * gridSize
        // The ruler is 0.58 of a cell, clamped to 18..42: gridSize 20 gives 18, 50 gives 29, and
        // 100 gives 42.
        val ruler = max(18f, min(42f, gridSize * 0.58f))

        val output = Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(output)
        canvas.drawColor(Color.WHITE)

        val rulerPaint = Paint().apply { color = Color.rgb(237, 237, 237); style = Paint.Style.FILL }
        canvas.drawRect(
            patternLeft,
            patternTop - ruler,
            patternLeft + columns * gridSize,
            patternTop,
            rulerPaint
        )
        canvas.drawRect(
            patternLeft,
            patternTop + rows * gridSize,
            patternLeft + columns * gridSize,
            patternTop + rows * gridSize + ruler,
            rulerPaint
        )
        canvas.drawRect(patternLeft - ruler, patternTop, patternLeft, patternTop + rows * gridSize, rulerPaint)
        canvas.drawRect(patternLeft + columns * gridSize, patternTop, patternLeft + columns * gridSize + ruler, patternTop + rows * gridSize, rulerPaint)

        val rulerTextPaint = centeredTextPaint(max(8f, min(16f, ruler * 0.42f)), Color.DKGRAY)
        // Numbers count from the bounding box, not from the absolute grid index: minX 3 and maxX 7
        // label the columns 1 to 5, on both the top and bottom bands.
        for (column in 0 until columns) {
            val cellLeft = patternLeft + column * gridSize
            drawRulerCell(canvas, (column + 1).toString(), cellLeft, patternTop - ruler, gridSize, ruler, rulerTextPaint)
            drawRulerCell(canvas, (column + 1).toString(), cellLeft, patternTop + rows * gridSize, gridSize, ruler, rulerTextPaint)
        }
        for (row in 0 until rows) {
            val cellTop = patternTop + row * gridSize
            drawRulerCell(canvas, (row + 1).toString(), patternLeft - ruler, cellTop, ruler, gridSize, rulerTextPaint)
            drawRulerCell(canvas, (row + 1).toString(), patternLeft + columns * gridSize, cellTop, ruler, gridSize, rulerTextPaint)
        }

        val cellPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
        val labelPaint = centeredTextPaint(max(8f, gridSize * 0.38f), Color.BLACK)
        cells.forEach { cell ->
            val left = patternLeft + (cell.x - minX) * gridSize
            val top = patternTop + (cell.y - minY) * gridSize
            val rect = RectF(left, top, left + gridSize, top + gridSize)
            // Cells entirely off the bitmap are skipped, and partly visible ones are clipped by
            // the canvas. Rulers are never culled.
            if (rect.right < 0 || rect.left > imageWidth || rect.bottom < 0 || rect.top > imageHeight) return@forEach
            cellPaint.color = cell.color
            // The half-pixel inset leaves one pixel between neighbouring fills, where the grid
            // lines later fall.
            canvas.drawRect(RectF(rect.left + 0.5f, rect.top + 0.5f, rect.right - 0.5f, rect.bottom - 0.5f), cellPaint)
            labelPaint.color = if (cell.color.isDarkColor()) Color.WHITE else Color.BLACK
            drawCentered(canvas, cell.label, rect, labelPaint)
        }

        val gridPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.GRAY
            style = Paint.Style.STROKE
            // The stroke grows with the cell but is never thinner than 1: gridSize 80 gives 2.
            strokeWidth = max(1f, gridSize * 0.025f)
        }
        // Inclusive ranges draw columns + 1 and rows + 1 lines, which closes the outer border.
        for (column in 0..columns) {
            val x = patternLeft + column * gridSize
            canvas.drawLine(x, patternTop, x, patternTop + rows * gridSize, gridPaint)
        }
        for (row in 0..rows) {
            val y = patternTop + row * gridSize
            canvas.drawLine(patternLeft, y, patternLeft + columns * gridSize, y, gridPaint)
        }
        return output
    }

    private fun centeredTextPaint(size: Float, color: Int) = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textAlign = Paint.Align.CENTER
        textSize = size
        this.color = color
        typeface = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD)
    }

    private fun drawRulerCell(canvas: Canvas, text: String, left: Float, top: Float, width: Float, height: Float, paint: Paint) {
        drawCentered(canvas, text, RectF(left, top, left + width, top + height), paint)
    }

    private fun drawCentered(canvas: Canvas, text: String, rect: RectF, paint: Paint) {
        // Ascent is negative, so this centers the glyphs vertically: ascent -12 and descent 3 put
        // the baseline 4.5 below centerY.
        val baseline = rect.centerY() - (paint.descent() + paint.ascent()) / 2f
        canvas.drawText(text, rect.centerX(), baseline, paint)
    }

    private data class RenderCell(
        val x: Int,
        val y: Int,
        val label: String,
        val color: Int,
    )
}
