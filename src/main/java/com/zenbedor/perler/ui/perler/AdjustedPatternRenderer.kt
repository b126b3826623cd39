/*
 * Draws a bead pattern from color buckets onto a new bitmap, either as a bare preview grid or, for
 * saving, with a header, numbered axis bands, a two-cell empty border and a color legend. The
 * private render pass flattens every bucket's cells into beads and sizes the grid from their
 * bounding box. It then paints in a fixed order: white background, header, axis bands and numbers,
 * filled and labelled cells, grid lines, then the legend. The header is drawn before the canvas is
 * shifted down by its height, so everything after it uses coordinates measured from the top of the
 * axis band.
 */
package com.zenbedor.perler.ui.perler

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Typeface
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.toBitmap
import com.zenbedor.perler.R
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

object AdjustedPatternRenderer {

    /**
     * One legend chip: a bucket's label and representative color, with count as the number of
     * cells in that bucket.
     */
    data class LegendEntry(val label: String, val color: Int, val count: Int)

    /**
     * Result of a render; cellSize is the side of one grid cell in bitmap pixels, as chosen in
     * render.
     */
    data class RenderedPattern(
        val bitmap: Bitmap,
        val cellSize: Float
    )

    /**
     * Preview has no header, axes, border or legend and uses the smaller cell size range; it
     * returns null when no bucket has cells.
     */
    fun renderPreview(buckets: List<OCRColorBucket>, mirrored: Boolean): RenderedPattern? {
        return render(buckets, mirrored, includeHeaderFooter = false, highResolution = false)
    }

    /**
     * Save uses the full layout at the larger cell size; context supplies the header icon and app
     * name, and null comes back when there are no cells.
     */
    fun renderSave(context: Context, buckets: List<OCRColorBucket>, mirrored: Boolean): Bitmap? {
        return render(buckets, mirrored, includeHeaderFooter = true, highResolution = true, context)?.bitmap
    }

    /**
     * Buckets without cells are dropped and the rest are sorted by label string, so the order is
     * lexicographic, for example "A10" before "A2".
     */
    fun legendEntries(buckets: List<OCRColorBucket>): List<LegendEntry> =
        buckets.filter { it.cells.isNotEmpty() }
            .sortedBy { it.label }
            .map { LegendEntry(it.label, it.representativeColor, it.cells.size) }

    private fun render(
        buckets: List<OCRColorBucket>,
        mirrored: Boolean,
        includeHeaderFooter: Boolean,
        highResolution: Boolean,
        context: Context? = null
    ): RenderedPattern? {
        // Each cell becomes a bead carrying its bucket's label and color; a position listed in two
        // buckets yields two beads.
        val beads = buckets.flatMap { bucket ->
            bucket.cells.map { Cell(it.x, it.y, bucket.label, bucket.representativeColor) }
        }
        if (beads.isEmpty()) return null

        val minX = beads.minOf { it.x }
        val maxX = beads.maxOf { it.x }
        val minY = beads.minOf { it.y }
        val maxY = beads.maxOf { it.y }
        // Body size comes from the bounding box, so cells spanning x 3..12 give 10 body columns
        // even if some positions in between are empty.
        val bodyColumns = maxX - minX + 1
        val bodyRows = maxY - minY + 1
        // When saving, two empty cells are added on every side of the body.
        val border = if (includeHeaderFooter) 2 else 0
        val columns = bodyColumns + border * 2
        val rows = bodyRows + border * 2
        // Cell size aims at about 9000 px (save) or 7000 px (preview) across the longer side, then
        // is clamped: 120 saved columns give 75, lowered to 72; 400 preview columns give 17,
        // raised to 18.
        val cell = if (highResolution) {
            min(72f, max(34f, floor(9_000f / max(columns, rows))))
        } else {
            min(44f, max(18f, floor(7_000f / max(columns, rows))))
        }
        // Axis bands are 58% of a cell, kept within 22..42 px; a 40 px cell gives 23.2 px.
        val axis = if (includeHeaderFooter) min(42f, max(22f, cell * 0.58f)) else 0f
        val gridWidth = columns * cell
        val gridHeight = rows * cell
        val legend = if (includeHeaderFooter) legendEntries(buckets) else emptyList()
        val legendWidth = gridWidth + axis * 2f - 56f
        // Each legend slot is taken as 230 px plus a 14 px gap, inside 28 px margins on both
        // sides: a 1000 px wide bitmap gives floor(958/244) = 3 columns, and at least one column
        // is always used.
        val legendColumns = max(1, floor((legendWidth + 14f) / 244f).toInt())
        val legendRows = if (legend.isEmpty()) 0 else (legend.size + legendColumns - 1) / legendColumns
        // 56 px of top and bottom margin plus 48 px rows separated by 12 px gaps, matching the 60
        // px row step in drawLegend.
        val legendHeight = if (legendRows == 0) 0f else 56f + legendRows * 48f + (legendRows - 1) * 12f
        val headerHeight = if (includeHeaderFooter) min(360f, max(220f, cell * 4f)) else 0f
        val gap = if (legend.isEmpty()) 0f else max(34f, cell * 0.55f)
        val width = max(1, (gridWidth + axis * 2f).roundToInt())
        val totalHeight = max(1, (headerHeight + gridHeight + axis * 2f + legendHeight + gap).roundToInt())

        val bitmap = Bitmap.createBitmap(width, totalHeight, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.WHITE)

        if (includeHeaderFooter) {
            // requireNotNull throws if this path runs without a context; the header is drawn in
            // untranslated coordinates, above the grid.
            drawHeader(requireNotNull(context), canvas, width.toFloat(), headerHeight, legend, mirrored)
        }

        // Everything up to restore is drawn shifted below the header; in preview the header height
        // is 0, so nothing moves.
        canvas.save()
        canvas.translate(0f, headerHeight)
        if (includeHeaderFooter) {
            val axisPaint = Paint().apply {
                color = Color.rgb(237, 237, 237)
                style = Paint.Style.FILL
            }
            // Four light bands, top, bottom, left and right, each one axis thick; the side bands
            // span the grid height plus both horizontal bands.
            canvas.drawRect(0f, 0f, width.toFloat(), axis, axisPaint)
            canvas.drawRect(0f, axis + gridHeight, width.toFloat(), axis * 2f + gridHeight, axisPaint)
            canvas.drawRect(0f, 0f, axis, axis * 2f + gridHeight, axisPaint)
            canvas.drawRect(width - axis, 0f, width.toFloat(), axis * 2f + gridHeight, axisPaint)
            drawAxisLabels(canvas, columns, rows, width.toFloat(), gridHeight, cell, axis)
        }

        val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            textAlign = Paint.Align.CENTER
            textSize = max(8f, cell * 0.42f)
            typeface = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD)
        }

        // Beads are looked up by an "x,y" string key; when two beads share a position, the one
        // from the later bucket wins.
        val cellsByGrid = beads.associateBy { "${it.x},${it.y}" }
        // Walks output positions; positions without a bead are skipped and stay white.
        for (y in 0 until bodyRows) {
            for (x in 0 until bodyColumns) {
                // When mirrored, output column 0 takes the rightmost source column maxX, flipping
                // the pattern left to right.
                val sourceX = if (mirrored) maxX - x else minX + x
                val bead = cellsByGrid["$sourceX,${minY + y}"] ?: continue
                // The frame is offset by the axis band and the border, so body cells sit inside
                // the empty ring.
                val frame = RectF(
                    axis + (x + border) * cell,
                    axis + (y + border) * cell,
                    axis + (x + border + 1) * cell,
                    axis + (y + border + 1) * cell
                )
                fillPaint.color = bead.color
                canvas.drawRect(frame, fillPaint)
                // Label color switches to white on colors that isDarkForGeneratedPattern reports
                // as dark.
                textPaint.color = if (isDarkForGeneratedPattern(bead.color)) Color.WHITE else Color.BLACK
                // Shifting the baseline by half of descent plus ascent centers the text vertically
                // in the cell.
                canvas.drawText(
                    bead.label,
                    frame.centerX(),
                    frame.centerY() - (textPaint.descent() + textPaint.ascent()) / 2f,
                    textPaint
                )
            }
        }

        val gridPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.rgb(199, 199, 204)
            style = Paint.Style.STROKE
            strokeWidth = max(1f, cell * 0.025f)
        }
        // Lines cover all columns, border included, and columns+1 lines give both outer edges a
        // line; rows work the same way.
        for (column in 0..columns) {
            canvas.drawLine(axis + column * cell, axis, axis + column * cell, axis + gridHeight, gridPaint)
        }
        for (row in 0..rows) {
            canvas.drawLine(axis, axis + row * cell, axis + gridWidth, axis + row * cell, gridPaint)
        }

        if (includeHeaderFooter && legend.isNotEmpty()) {
            // The legend starts just below the bottom axis band, at axis*2 + gridHeight in
            // translated coordinates.
            drawLegend(canvas, legend, width.toFloat(), axis * 2f + gridHeight, legendColumns)
        }

        canvas.restore()
        return RenderedPattern(bitmap, cell)
    }

    /**
     * Writes 1-based column numbers in the top and bottom bands and row numbers in the left and
     * right bands, counting border cells too, so the first body cell is numbered 3 when saving.
     */
    private fun drawAxisLabels(
        canvas: Canvas,
        columns: Int,
        rows: Int,
        width: Float,
        patternHeight: Float,
        cell: Float,
        axis: Float
    ) {
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.DKGRAY
            textAlign = Paint.Align.CENTER
            // Text size is 42% of the band thickness, clamped to 8..16 px.
            textSize = min(16f, max(8f, axis * 0.42f))
            typeface = Typeface.MONOSPACE
        }
        val baselineOffset = (paint.descent() + paint.ascent()) / 2f
        for (column in 0 until columns) {
            val x = axis + (column + 0.5f) * cell
            val label = (column + 1).toString()
            canvas.drawText(label, x, axis / 2f - baselineOffset, paint)
            canvas.drawText(label, x, axis + patternHeight + axis / 2f - baselineOffset, paint)
        }
        for (row in 0 until rows) {
            val y = axis + (row + 0.5f) * cell - baselineOffset
            val label = (row + 1).toString()
            canvas.drawText(label, axis / 2f, y, paint)
            canvas.drawText(label, width - axis / 2f, y, paint)
        }
    }

    /**
     * Draws the launcher icon with rounded corners at the left and a one-line title with the color
     * and bead totals taken from the legend, plus a marker when mirrored.
     */
    private fun drawHeader(
        context: Context,
        canvas: Canvas,
        width: Float,
        height: Float,
        legend: List<LegendEntry>,
        mirrored: Boolean
    ) {
        val iconSize = min(190f, max(120f, height * 0.72f))
        val iconTop = (height - iconSize) / 2f
        val drawable = requireNotNull(ContextCompat.getDrawable(context, R.mipmap.ic_launcher))
        // The icon is rasterized at 256x256 and then scaled into iconRect by drawBitmap.
        val icon = drawable.toBitmap(256, 256)
        val iconRect = RectF(34f, iconTop, 34f + iconSize, iconTop + iconSize)
        val iconPath = Path().apply { addRoundRect(iconRect, iconSize * 0.18f, iconSize * 0.18f, Path.Direction.CW) }
        canvas.save()
        // Clipping to a rounded rectangle with an 18% corner radius rounds the icon; save and
        // restore remove the clip before the title is drawn.
        canvas.clipPath(iconPath)
        canvas.drawBitmap(icon, null, iconRect, Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG))
        canvas.restore()

        val totalBeads = legend.sumOf { it.count }
        val title = "${context.getString(R.string.app_name)}—免费拼豆图纸助手${if (mirrored) "[镜像]" else ""}（共${legend.size}色/${totalBeads}颗豆）"
        var textSize = max(42f, min(136f, height * 0.54f))
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.BLACK
            typeface = Typeface.DEFAULT_BOLD
            this.textSize = textSize
        }
        // Room left after 34 px margins on both sides, the icon and a 24 px gap.
        val maxWidth = max(1f, width - 68f - iconSize - 24f)
        // Text shrinks in 2 px steps until the title fits or the 42 px floor is reached, so a long
        // title can still be wider than maxWidth.
        while (paint.measureText(title) > maxWidth && textSize > 42f) {
            textSize -= 2f
            paint.textSize = textSize
        }
        canvas.drawText(title, iconRect.right + 24f, height / 2f - (paint.ascent() + paint.descent()) / 2f, paint)
    }

    /**
     * Lays chips out row by row, left to right, with the number of columns computed in render.
     */
    private fun drawLegend(canvas: Canvas, legend: List<LegendEntry>, width: Float, originY: Float, columns: Int) {
        val usable = width - 56f - (columns - 1) * 14f
        // Chips share the width left after 28 px margins and 14 px gaps; width 1000 with 3 columns
        // gives floor(916/3) = 305.
        val chipWidth = floor(usable / columns)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            textAlign = Paint.Align.CENTER
            textSize = 18f
            typeface = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD)
        }
        legend.forEachIndexed { index, entry ->
            val column = index % columns
            val row = index / columns
            val left = 28f + column * (chipWidth + 14f)
            // Rows are 60 px apart, a 48 px chip plus a 12 px gap, after a 28 px top margin.
            val top = originY + 28f + row * 60f
            val frame = RectF(left, top, left + chipWidth, top + 48f)
            paint.color = entry.color
            canvas.drawRoundRect(frame, 6f, 6f, paint)
            textPaint.color = if (isDarkForGeneratedPattern(entry.color)) Color.WHITE else Color.BLACK
            canvas.drawText(
                "${entry.label}  (${entry.count})",
                frame.centerX(),
                frame.centerY() - (textPaint.descent() + textPaint.ascent()) / 2f,
                textPaint
            )
        }
    }

    /**
     * A flattened bead: its source grid position plus its bucket's label and color.
     */
    private data class Cell(val x: Int, val y: Int, val label: String, val color: Int)
}
