/*
 * Draws the overlay for a two-step grid adjustment. When stepState holds 0 it previews a 5x5 block
 * of cells starting at an anchor point. On any other step it shows a rectangle with resize
 * handles. Every position is read from the Compose states inside invoke, so each call uses the
 * current values. Each value is mapped from image units to canvas pixels as imageLeft or imageTop
 * plus value times displayScale. Both steps dim the canvas outside the highlighted region with
 * four bands clipped to the canvas bounds.
 */
package com.zenbedor.perler.ui.perler

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp

/**
 * imageLeft, imageTop and displayScale are fixed for the life of the instance, while the eight
 * states are read again on every draw.
 */
internal class GridGeometryAdjustmentDrawer(
    private val imageLeft: Float,
    private val displayScale: Float,
    private val imageTop: Float,
    private val stepState: MutableIntState,
    private val anchorXState: MutableFloatState,
    private val anchorYState: MutableFloatState,
    private val gridSizeState: MutableFloatState,
    private val rectLeftState: MutableFloatState,
    private val rectTopState: MutableFloatState,
    private val rectRightState: MutableFloatState,
    private val rectBottomState: MutableFloatState
) : Function1<DrawScope, Unit> {
    override fun invoke(draw: DrawScope): Unit = with(draw) {
        // Only 0 selects the anchor preview; every other value, including negatives, takes the
        // rectangle branch.
        if (stepState.intValue == 0) {
            // Anchor step: dim everything outside a 5x5 cell preview and mark its corners
            val originX = imageLeft + anchorXState.floatValue * displayScale
            val originY = imageTop + anchorYState.floatValue * displayScale
            // Cell size in pixels, for example gridSize 12 at displayScale 2 gives 24, so the
            // preview spans 120 pixels from the origin on each axis.
            val cell = gridSizeState.floatValue * displayScale
            val endX = originX + cell * 5f
            val endY = originY + cell * 5f
            // Clamping keeps every band size between zero and the canvas size. For example, an
            // origin at -30 gives clippedStartX 0, so the left band gets zero width instead of a
            // negative one.
            val clippedStartX = originX.coerceIn(0f, draw.size.width)
            val clippedEndX = endX.coerceIn(0f, draw.size.width)
            val clippedStartY = originY.coerceIn(0f, draw.size.height)
            val clippedEndY = endY.coerceIn(0f, draw.size.height)
            val overlay = Color.White.copy(alpha = 0.66f)

            // The top and bottom bands span the full width, and the side bands cover only the rows
            // between them. The bands never overlap, so no area is dimmed twice.
            draw.drawRect(overlay, topLeft = Offset(0f, 0f), size = Size(draw.size.width, clippedStartY))
            draw.drawRect(
                overlay,
                topLeft = Offset(0f, clippedEndY),
                size = Size(draw.size.width, draw.size.height - clippedEndY)
            )
            draw.drawRect(
                overlay,
                topLeft = Offset(0f, clippedStartY),
                size = Size(clippedStartX, clippedEndY - clippedStartY)
            )
            draw.drawRect(
                overlay,
                topLeft = Offset(clippedEndX, clippedStartY),
                size = Size(draw.size.width - clippedEndX, clippedEndY - clippedStartY)
            )

            // Indices 0 to 3 draw the interior lines at one to four cells. The edges at zero and
            // five cells are drawn by the red and blue lines below.
            repeat(4) { index ->
                val offset = cell * (index + 1)
                draw.drawLine(
                    Color.White.copy(alpha = 0.85f),
                    start = Offset(originX + offset, originY),
                    end = Offset(originX + offset, endY),
                    strokeWidth = 1.dp.toPx()
                )
                draw.drawLine(
                    Color.White.copy(alpha = 0.85f),
                    start = Offset(originX, originY + offset),
                    end = Offset(endX, originY + offset),
                    strokeWidth = 1.dp.toPx()
                )
            }

            // The red lines cross the whole canvas through the origin, so the anchor stays visible
            // even when the preview block is clipped.
            draw.drawLine(
                Color.Red,
                start = Offset(originX, 0f),
                end = Offset(originX, draw.size.height),
                strokeWidth = 2.dp.toPx()
            )
            draw.drawLine(
                Color.Red,
                start = Offset(0f, originY),
                end = Offset(draw.size.width, originY),
                strokeWidth = 2.dp.toPx()
            )
            // The blue lines mark the far edges, exactly five cells from the origin.
            draw.drawLine(
                Color.Blue,
                start = Offset(endX, 0f),
                end = Offset(endX, draw.size.height),
                strokeWidth = 2.dp.toPx()
            )
            draw.drawLine(
                Color.Blue,
                start = Offset(0f, endY),
                end = Offset(draw.size.width, endY),
                strokeWidth = 2.dp.toPx()
            )

            draw.drawCircle(Color.Blue, radius = 5.dp.toPx(), center = Offset(originX, originY))
            // The white ring is drawn after the filled blue dot so that it sits on top as an
            // outline.
            draw.drawCircle(
                Color.White,
                radius = 5.dp.toPx(),
                center = Offset(originX, originY),
                style = Stroke(width = 2.dp.toPx())
            )
            // The end corner gets a larger, unfilled ring so it can be told apart from the origin
            // marker.
            draw.drawCircle(
                Color.Blue,
                radius = 7.dp.toPx(),
                center = Offset(endX, endY),
                style = Stroke(width = 2.dp.toPx())
            )
        } else {
            // Rectangle step: dim everything outside the rectangle and draw its eight resize handles
            val left = imageLeft + rectLeftState.floatValue * displayScale
            // The rectangle edges use the same image-to-canvas mapping as the anchor step.
            val top = imageTop + rectTopState.floatValue * displayScale
            val right = imageLeft + rectRightState.floatValue * displayScale
            val bottom = imageTop + rectBottomState.floatValue * displayScale
            val clippedLeft = left.coerceIn(0f, draw.size.width)
            val clippedRight = right.coerceIn(0f, draw.size.width)
            val clippedTop = top.coerceIn(0f, draw.size.height)
            val clippedBottom = bottom.coerceIn(0f, draw.size.height)
            val overlay = Color.Black.copy(alpha = 0.42f)

            draw.drawRect(overlay, topLeft = Offset.Zero, size = Size(draw.size.width, clippedTop))
            draw.drawRect(
                overlay,
                topLeft = Offset(0f, clippedBottom),
                size = Size(draw.size.width, draw.size.height - clippedBottom)
            )
            draw.drawRect(
                overlay,
                topLeft = Offset(0f, clippedTop),
                size = Size(clippedLeft, clippedBottom - clippedTop)
            )
            draw.drawRect(
                overlay,
                topLeft = Offset(clippedRight, clippedTop),
                size = Size(draw.size.width - clippedRight, clippedBottom - clippedTop)
            )
            // The outline uses the unclamped coordinates, so it follows the rectangle even where
            // it runs past the canvas.
            draw.drawRect(
                Color.Red,
                topLeft = Offset(left, top),
                size = Size(right - left, bottom - top),
                style = Stroke(width = 1.dp.toPx())
            )

            // There are eight handles, four corners and four edge midpoints, listed row by row
            // from top to bottom. There is no centre handle.
            listOf(
                Offset(left, top),
                Offset((left + right) / 2f, top),
                Offset(right, top),
                Offset(left, (top + bottom) / 2f),
                Offset(right, (top + bottom) / 2f),
                Offset(left, bottom),
                Offset((left + right) / 2f, bottom),
                Offset(right, bottom)
            ).forEach { handle ->
                draw.drawCircle(Color.White, radius = 9.dp.toPx(), center = handle)
                // The red ring is drawn after the white fill so that it stays visible around each
                // handle.
                draw.drawCircle(Color.Red, radius = 9.dp.toPx(), center = handle, style = Stroke(width = 2.dp.toPx()))
            }
        }
    }
}
