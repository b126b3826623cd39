/*
 * Draws the overlays of a bead-pattern view: the pattern image, an endless cell grid, a highlight
 * mask for one colour bucket, a recognised-cell preview and a minimap. Each overlay maps
 * source-pixel coordinates to the screen through an ImageTransform, with the grid anchored at
 * confirmedX/confirmedY and spaced by gridSize. Most overlays take the transform as a lambda and
 * call it inside a graphicsLayer or Canvas block, so it is read while drawing rather than during
 * composition. Grid lines are sorted into major, mid and normal by isMajorLine and isMidLine, then
 * styled in one place by drawStyledGridLine.
 */
package com.zenbedor.perler.ui.perler

import android.graphics.Bitmap
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import kotlin.math.ceil
import kotlin.math.floor

/**
 * Lays the bitmap out at its own pixel size and lets the layer apply the transform's scale and
 * offset. requiredSize ignores the parent's constraints, so one layer unit stays one bitmap pixel
 * before scaling, and the mirror negates scaleX around the layer's default centre origin.
 */
@Composable
fun PatternImageLayer(
    bitmap: Bitmap,
    transform: () -> ImageTransform,
    mirroredImage: Boolean = false,
    modifier: Modifier = Modifier,
) {
    // Keyed on the bitmap instance, so the conversion runs again only when a different Bitmap is
    // passed.
    val image = remember(bitmap) { bitmap.asImageBitmap() }
    val density = LocalDensity.current
    // Converts pixels to dp through the current density, so the laid-out size in pixels equals the
    // bitmap's size.
    val width = with(density) { bitmap.width.toDp() }
    val height = with(density) { bitmap.height.toDp() }
    Box(modifier, contentAlignment = Alignment.Center) {
        Image(
            bitmap = image,
            contentDescription = null,
            modifier = Modifier
                .requiredSize(width, height)
                .graphicsLayer {
                    // Calling transform here means a change in the transform only updates this
                    // layer and does not recompose the Image.
                    val current = transform()
                    scaleX = if (mirroredImage) -current.sourceScale else current.sourceScale
                    scaleY = current.sourceScale
                    translationX = current.offsetX
                    translationY = current.offsetY
                },
            contentScale = ContentScale.Fit,
        )
    }
}

/**
 * Draws vertical lines and then horizontal lines across the whole bitmap span, with one extra step
 * on each side, clipped to the transformed image rectangle.
 */
@Composable
fun InfiniteGridOverlay(
    transform: () -> ImageTransform,
    grid: GridData?,
    color: Color,
    displayType: GridDisplayType,
    offsetStepsX: Int,
    offsetStepsY: Int,
    lineStyle: GridLineStyle = GridLineStyle.Fallback,
    normalLineColor: Color? = null,
    modifier: Modifier = Modifier,
) {
    Canvas(modifier) {
        val current = transform()
        val grid = grid ?: return@Canvas
        val screenStep = current.sourceSizeToScreen(grid.gridSize)
        // Stops when the on-screen spacing is not finite or is at most 0.1 px, which would
        // otherwise mean a huge number of near-overlapping lines.
        if (!screenStep.isFinite() || screenStep <= 0.1f) return@Canvas
        // Worked example: confirmedX 3, gridSize 10, bitmapWidth 95, offsetStepsX 2 gives minStep
        // floor(-0.3)-2-1 = -4 and maxStep ceil(9.2)-2+1 = 9. The lines then fall at source x -17
        // to 113, which covers 0..95 with a margin.
        val minStep = floor((-grid.confirmedX) / grid.gridSize).toInt() - offsetStepsX - 1
        val maxStep = ceil((current.bitmapWidth - grid.confirmedX) / grid.gridSize).toInt() - offsetStepsX + 1
        val minYStep = floor((-grid.confirmedY) / grid.gridSize).toInt() - offsetStepsY - 1
        val maxYStep = ceil((current.bitmapHeight - grid.confirmedY) / grid.gridSize).toInt() - offsetStepsY + 1
        clipRect(current.left, current.top, current.right, current.bottom) {
            for (step in minStep..maxStep) {
                // Positions use step plus the offset, but major and mid are judged on step alone,
                // so the offset moves the line pattern along the grid.
                val x = current.sourceToScreenX(grid.confirmedX + (step + offsetStepsX) * grid.gridSize)
                val major = isMajorLine(step, lineStyle.verticalMajorPhase, displayType.majorPeriod)
                // Mid lines exist only in TenByTen, and their period comes from
                // lineStyle.majorPeriod, while major lines use displayType.majorPeriod.
                val mid = displayType == GridDisplayType.TenByTen &&
                    isMidLine(step, lineStyle.verticalMajorPhase, lineStyle.majorPeriod)
                drawStyledGridLine(
                    color = color,
                    normalLineColor = normalLineColor,
                    major = major,
                    mid = mid,
                    start = Offset(x, current.top),
                    end = Offset(x, current.bottom),
                )
            }
            for (step in minYStep..maxYStep) {
                val y = current.sourceToScreenY(grid.confirmedY + (step + offsetStepsY) * grid.gridSize)
                val major = isMajorLine(step, lineStyle.horizontalMajorPhase, displayType.majorPeriod)
                val mid = displayType == GridDisplayType.TenByTen &&
                    isMidLine(step, lineStyle.horizontalMajorPhase, lineStyle.majorPeriod)
                drawStyledGridLine(
                    color = color,
                    normalLineColor = normalLineColor,
                    major = major,
                    mid = mid,
                    start = Offset(current.left, y),
                    end = Offset(current.right, y),
                )
            }
        }
    }
}

/**
 * Dims everything with a mask colour, clears the mask over the bucket's cells, and then strokes a
 * dashed outline around the union of those cells.
 */
@Composable
fun HighlightingOverlay(
    transform: () -> ImageTransform,
    grid: GridData?,
    bucket: OCRColorBucket?,
    maskStyle: HighlightMaskStyle,
    maskOpacity: Float,
    modifier: Modifier = Modifier,
) {
    // Offscreen compositing makes BlendMode.Clear erase pixels only in this layer's own buffer, so
    // the content beneath shows through the holes.
    Canvas(modifier.graphicsLayer { compositingStrategy = CompositingStrategy.Offscreen }) {
        val current = transform()
        val grid = grid ?: return@Canvas
        val activeBucket = bucket ?: return@Canvas
        // The mask is painted before the cell-size check, so at extreme zoom-out the screen is
        // still dimmed but gets no holes or outline.
        drawRect(maskStyle.color.copy(alpha = maskOpacity))

        val cellSize = current.sourceSizeToScreen(grid.gridSize)
        if (!cellSize.isFinite() || cellSize <= 0.1f) return@Canvas

        // The stroke is 8% of the cell, clamped to 1.2–3.2 dp. For example, a 20 px cell at
        // density 2 gives 1.6 px, which is raised to the 2.4 px minimum.
        val strokeWidth = (cellSize * 0.08f)
            .coerceAtLeast(1.2f.dp.toPx())
            .coerceAtMost(3.2f.dp.toPx())

        // 擦除桶内格子上的遮罩，使其透光
        fun drawCell(sourceX: Int, sourceY: Int) {
            val rawX = current.sourceToScreenX(grid.confirmedX + sourceX * grid.gridSize)
            // When flipped, the mapped source left edge lands on the cell's right side on screen,
            // so one cellSize is subtracted to get its left edge.
            val drawX = if (current.flipped) rawX - cellSize else rawX
            val drawY = current.sourceToScreenY(grid.confirmedY + sourceY * grid.gridSize)
            // A 0.5 dp inset on every side leaves a thin band of mask between neighbouring cleared
            // cells, and the size is clamped at 0 for tiny cells.
            val cleanInset = 0.5f.dp.toPx()
            drawRect(
                color = Color.Transparent,
                topLeft = Offset(drawX + cleanInset, drawY + cleanInset),
                size = Size((cellSize - cleanInset * 2f).coerceAtLeast(0f), (cellSize - cleanInset * 2f).coerceAtLeast(0f)),
                blendMode = BlendMode.Clear,
            )
        }

        activeBucket.cells.forEach { cell -> drawCell(cell.x, cell.y) }

        // String keys give constant-time neighbour lookups, and duplicate cells collapse into one
        // entry.
        val occupied = activeBucket.cells.mapTo(HashSet<String>()) { "${it.x},${it.y}" }

        fun key(x: Int, y: Int) = "$x,$y"

        val contour = Path()
        // Moving the edges inward by half the stroke width keeps the whole stroke inside the cell.
        val strokeInset = strokeWidth / 2f

        activeBucket.cells.forEach { cell ->
            val rawX = current.sourceToScreenX(grid.confirmedX + cell.x * grid.gridSize)
            val drawX = if (current.flipped) rawX - cellSize else rawX
            val drawY = current.sourceToScreenY(grid.confirmedY + cell.y * grid.gridSize)
            val left = drawX + strokeInset
            val top = drawY + strokeInset
            val right = drawX + cellSize - strokeInset
            val bottom = drawY + cellSize - strokeInset

            // An edge is added only where the neighbour on that side is absent, so shared interior
            // edges drop out and only the boundary of the union, holes included, is traced.
            if (!occupied.contains(key(cell.x, cell.y - 1))) {
                contour.moveTo(left, top)
                contour.lineTo(right, top)
            }
            if (!occupied.contains(key(cell.x, cell.y + 1))) {
                contour.moveTo(left, bottom)
                contour.lineTo(right, bottom)
            }
            // When flipped, the cell shown to the left on screen is source x + 1, so the side
            // tests swap neighbours.
            val leftNeighborX = if (current.flipped) cell.x + 1 else cell.x - 1
            val rightNeighborX = if (current.flipped) cell.x - 1 else cell.x + 1
            if (!occupied.contains(key(leftNeighborX, cell.y))) {
                contour.moveTo(left, top)
                contour.lineTo(left, bottom)
            }
            if (!occupied.contains(key(rightNeighborX, cell.y))) {
                contour.moveTo(right, top)
                contour.lineTo(right, bottom)
            }
        }

        // 沿合并后的外轮廓画虚线
        drawPath(
            path = contour,
            color = Color(0.28f, 0.34f, 0.78f).copy(alpha = 0.90f),
            style = Stroke(
                width = strokeWidth,
                cap = StrokeCap.Butt,
                join = StrokeJoin.Miter,
                pathEffect = PathEffect.dashPathEffect(
                    floatArrayOf(
                        (cellSize * 0.24f).coerceAtLeast(4.dp.toPx()),
                        (cellSize * 0.16f).coerceAtLeast(3.dp.toPx()),
                    ),
                    phase = 0f,
                ),
            ),
        )
    }
}

/**
 * Paints each recognised cell as a filled square with a faint outline and its label centred on it.
 * Bucket cells are painted first, then unclassified cells on top with "?". The transform is a
 * plain value here, so it is read during composition.
 */
@Composable
fun RecognizedPatternOverlay(
    transform: ImageTransform?,
    grid: GridData?,
    buckets: List<OCRColorBucket>,
    unclassified: List<OCRBeadCell>,
    modifier: Modifier = Modifier,
) {
    Canvas(modifier) {
        val current = transform ?: return@Canvas
        val grid = grid ?: return@Canvas
        // Raised to at least 4 px instead of skipping drawing as the other overlays do.
        val cellSize = current.sourceSizeToScreen(grid.gridSize).coerceAtLeast(4f)
        // Uses a framework Paint because the text is drawn on the native canvas. It is rebuilt on
        // every draw pass.
        val textPaint = Paint().asFrameworkPaint().apply {
            isAntiAlias = true
            textAlign = android.graphics.Paint.Align.CENTER
            // Text is 38% of the cell height, at least 8 px.
            textSize = (cellSize * 0.38f).coerceAtLeast(8f)
            typeface = android.graphics.Typeface.DEFAULT_BOLD
        }

        fun drawCell(cell: OCRBeadCell, label: String, color: Int) {
            val rawX = current.sourceToScreenX(grid.confirmedX + cell.x * grid.gridSize)
            val x = if (current.flipped) rawX - cellSize else rawX
            val y = current.sourceToScreenY(grid.confirmedY + cell.y * grid.gridSize)
            drawRect(color = Color(color), topLeft = Offset(x, y), size = Size(cellSize, cellSize))
            drawRect(
                color = Color.Black.copy(alpha = 0.25f),
                topLeft = Offset(x, y),
                size = Size(cellSize, cellSize),
                style = Stroke(width = 1f),
            )
            // Chooses white or black text for contrast with the cell fill.
            textPaint.color = if (color.isDarkColor()) android.graphics.Color.WHITE else android.graphics.Color.BLACK
            drawContext.canvas.nativeCanvas.drawText(
                label,
                x + cellSize / 2f,
                y + cellSize / 2f - (textPaint.descent() + textPaint.ascent()) / 2f,
                textPaint,
            )
        }

        buckets.forEach { bucket ->
            bucket.cells.forEach { cell -> drawCell(cell, bucket.label, bucket.representativeColor) }
        }
        unclassified.forEach { cell -> drawCell(cell, "?", cell.color) }
    }
}

/**
 * Shows a faded copy of the bitmap, 100 dp wide with its aspect ratio kept, and outlines the
 * current viewport in red. For example, a 200×300 bitmap gives ratio 1.5 and a 150 dp height.
 */
@Composable
fun PerlerMinimap(
    bitmap: Bitmap,
    transform: () -> ImageTransform,
    mirroredImage: Boolean = false,
    modifier: Modifier = Modifier,
) {
    val maxWidth = 100.dp
    val ratio = bitmap.height.toFloat() / bitmap.width.toFloat()
    val width = maxWidth
    val height = (maxWidth.value * ratio).dp
    Box(
        modifier
            .width(width)
            .height(height)
            .shadow(3.dp, shape = androidx.compose.foundation.shape.RoundedCornerShape(4.dp))
            .clip(androidx.compose.foundation.shape.RoundedCornerShape(4.dp))
            .background(Color.White.copy(alpha = 0.8f))
            .border(1.dp, Color.Black.copy(alpha = 0.2f), androidx.compose.foundation.shape.RoundedCornerShape(4.dp)),
        contentAlignment = Alignment.TopStart
    ) {
        Image(
            bitmap = bitmap.asImageBitmap(),
            contentDescription = null,
            modifier = Modifier
                .size(width, height)
                .graphicsLayer {
                    alpha = 0.4f
                    // Mirrors around the image centre to match PatternImageLayer.
                    scaleX = if (mirroredImage) -1f else 1f
                },
            contentScale = ContentScale.FillBounds,
        )
        Canvas(Modifier.size(width, height)) {
            val current = transform()
            // The viewport is asked for in this canvas's pixel size, so the rectangle can be drawn
            // directly.
            val viewport = current.minimapViewport(size.width, size.height)
            drawRect(
                color = Color.Red,
                topLeft = viewport.topLeft,
                size = viewport.size,
                style = Stroke(width = 1.5.dp.toPx()),
            )
        }
    }
}

/**
 * The period is at least 1, so the modulo never divides by zero. With a phase, for example index
 * 7, phase 2 and period 5, (7-2) mod 5 = 0 makes it major; without a phase, counting starts from
 * step 0.
 */
private fun isMajorLine(index: Int, phase: Int?, period: Int): Boolean {
    val safePeriod = period.coerceAtLeast(1)
    return if (phase != null) {
        positiveModulo(index - phase, safePeriod) == 0
    } else {
        positiveModulo(index, safePeriod) == 0
    }
}

/** Whether a line falls on the half period of the major grid; without a phase
 *  every fifth line counts. */
private fun isMidLine(index: Int, phase: Int?, majorPeriod: Int): Boolean {
    // Half the major period, at least 1. With a period of 10 and phase 0, steps 0, 5 and 10 are
    // mid, but steps 0 and 10 also count as major when the major period is 10, and major wins in
    // drawStyledGridLine.
    val midPeriod = (majorPeriod / 2).coerceAtLeast(1)
    return if (phase != null) {
        positiveModulo(index - phase, midPeriod) == 0
    } else {
        positiveModulo(index, 5) == 0
    }
}

/**
 * Checks major before mid, so a line that qualifies as both gets the solid 2 dp style. Mid lines
 * are 1 dp with 4 dp dashes and gaps, and normal lines are 0.4 dp.
 */
private fun DrawScope.drawStyledGridLine(
    color: Color,
    normalLineColor: Color?,
    major: Boolean,
    mid: Boolean,
    start: Offset,
    end: Offset,
) {
    when {
        major -> {
            drawLine(
                color = color,
                start = start,
                end = end,
                strokeWidth = 2.dp.toPx(),
            )
        }
        mid -> {
            // Medium dashes between major lines, in the line colour at reduced alpha.
            drawLine(
                color = color.copy(alpha = 0.6f),
                start = start,
                end = end,
                strokeWidth = 1.dp.toPx(),
                pathEffect = PathEffect.dashPathEffect(
                    floatArrayOf(4.dp.toPx(), 4.dp.toPx()),
                    phase = 0f,
                ),
            )
        }
        else -> {
            // Normal lines: caller-supplied colour, or a faint gray.
            val gray = normalLineColor ?: Color.Gray.copy(alpha = 0.25f)
            drawLine(
                color = gray,
                start = start,
                end = end,
                strokeWidth = 0.4.dp.toPx(),
            )
        }
    }
}
