/*
 * Turns the touch stream of one gesture into writes to shared Compose state, so whatever reads
 * these states redraws as the finger moves. When step is 0 the gesture edits a square grid pattern
 * (anchor plus cell size) or pans the image; otherwise it edits or moves a rectangle, stored like
 * the anchor in bitmap pixels. All hit tests run once, on the first down, against screen positions
 * built from the image's centred layout, its scale and its offset. Single-finger moves are always
 * measured from that first down position and from the values captured then, not added up event by
 * event.
 */
package com.zenbedor.perler.ui.perler

import android.graphics.Bitmap
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import kotlin.math.abs
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min

/**
 * Picks one drag mode from where the first finger lands, then applies each move against values
 * captured at that moment. A pinch takes over the gesture until every finger is lifted. The
 * returned block handles one gesture; the caller repeats it with awaitEachGesture.
 */
internal fun gridGeometryGestureBlock(
    fitScale: Float,
    bitmap: Bitmap,
    widthPx: Float,
    heightPx: Float,
    gridHandleRadius: Float,
    regionHitSlop: Float,
    imageScale: MutableFloatState,
    imageOffsetX: MutableFloatState,
    imageOffsetY: MutableFloatState,
    anchorX: MutableFloatState,
    anchorY: MutableFloatState,
    gridSize: MutableFloatState,
    rectLeft: MutableFloatState,
    rectTop: MutableFloatState,
    rectRight: MutableFloatState,
    rectBottom: MutableFloatState,
    step: MutableIntState,
    dragMode: MutableState<GeometryDragMode>,
    gridDefaultImageScale: MutableFloatState
): suspend AwaitPointerEventScope.() -> Unit = {
        val down = awaitFirstDown(requireUnconsumed = false)
        val startOffset = down.position
        // Guard against a zero scale, which would break the divisions below.
        val actualScale = (fitScale * imageScale.floatValue).coerceAtLeast(0.001f)
        val displayedWidth = bitmap.width * actualScale
        val displayedHeight = bitmap.height * actualScale
        val offsetX = imageOffsetX.floatValue
        val offsetY = imageOffsetY.floatValue
        val left = (widthPx - displayedWidth) / 2f + offsetX
        val top = (heightPx - displayedHeight) / 2f + offsetY
        val startAnchorX = anchorX.floatValue
        val startAnchorY = anchorY.floatValue
        val startGridSize = gridSize.floatValue
        val startRectLeft = rectLeft.floatValue
        val startRectTop = rectTop.floatValue
        val startRectRight = rectRight.floatValue
        val startRectBottom = rectBottom.floatValue

        fun screenX(value: Float) = left + value * actualScale
        fun screenY(value: Float) = top + value * actualScale

        // Edges keep at least 8 bitmap pixels between them.
        fun adjustLeft(deltaX: Float) {
            // Deltas are totals since the first down and are applied to the start values, so
            // repeated events never drift; for example start left 20, start right 100 and delta 90
            // give min(92, 110) = 92.
            rectLeft.floatValue = min(startRectRight - 8f, startRectLeft + deltaX)
        }

        fun adjustRight(deltaX: Float) {
            rectRight.floatValue = max(startRectLeft + 8f, startRectRight + deltaX)
        }

        fun adjustTop(deltaY: Float) {
            rectTop.floatValue = min(startRectBottom - 8f, startRectTop + deltaY)
        }

        fun adjustBottom(deltaY: Float) {
            rectBottom.floatValue = max(startRectTop + 8f, startRectBottom + deltaY)
        }

        fun clampRect() {
            // Width and height are capped at the bitmap size, then the left and top are clamped so
            // the rectangle fits, and right and bottom are rebuilt from them; for example with a
            // 200-wide bitmap, left 150 and right 260 give width 110, left 90 and right 200, so it
            // shifts rather than shrinks.
            val width = min(rectRight.floatValue - rectLeft.floatValue, bitmap.width.toFloat())
            val height = min(rectBottom.floatValue - rectTop.floatValue, bitmap.height.toFloat())
            rectLeft.floatValue = rectLeft.floatValue.coerceIn(0f, max(0f, bitmap.width - width))
            rectTop.floatValue = rectTop.floatValue.coerceIn(0f, max(0f, bitmap.height - height))
            rectRight.floatValue = rectLeft.floatValue + width
            rectBottom.floatValue = rectTop.floatValue + height
        }

        if (step.intValue == 0) {
            // Bitmap coordinates map to the screen by adding the image's top-left corner to value
            // times actualScale.
            val anchorScreenX = screenX(startAnchorX)
            val anchorScreenY = screenY(startAnchorY)
            // The grid pattern spans five cells per side.
            val patternSize = startGridSize * 5f
            val handleX = screenX(startAnchorX + patternSize)
            val handleY = screenY(startAnchorY + patternSize)
            // The resize handle sits at the pattern's far corner and is tested first, so a touch
            // inside the handle radius resizes even when it also lies inside the pattern square.
            val nearHandle = hypot(startOffset.x - handleX, startOffset.y - handleY) <= gridHandleRadius
            // A touch inside the pattern square pans the image, while a touch outside both the
            // square and the handle moves the grid.
            val inAnchor = startOffset.x in anchorScreenX..handleX && startOffset.y in anchorScreenY..handleY
            dragMode.value = when {
                nearHandle -> GeometryDragMode.ResizeGrid
                inAnchor -> GeometryDragMode.PanImage
                else -> GeometryDragMode.MoveGrid
            }
        } else {
            val screenLeft = screenX(startRectLeft)
            val screenRight = screenX(startRectRight)
            val screenTop = screenY(startRectTop)
            val screenBottom = screenY(startRectBottom)
            // The clamped edges only widen the span along each edge, so an edge that runs partly
            // off screen can still be grabbed along its visible part; the distance test itself
            // uses the unclamped edge.
            val clampedLeft = screenLeft.coerceIn(0f, widthPx)
            val clampedRight = screenRight.coerceIn(0f, widthPx)
            val clampedTop = screenTop.coerceIn(0f, heightPx)
            val clampedBottom = screenBottom.coerceIn(0f, heightPx)
            // An edge counts as near when the touch is within regionHitSlop of it across the edge
            // and within the edge's span, extended by the slop, along it.
            val nearLeft = abs(startOffset.x - screenLeft) <= regionHitSlop &&
                startOffset.y in (clampedTop - regionHitSlop)..(clampedBottom + regionHitSlop)
            val nearRight = abs(startOffset.x - screenRight) <= regionHitSlop &&
                startOffset.y in (clampedTop - regionHitSlop)..(clampedBottom + regionHitSlop)
            val nearTop = abs(startOffset.y - screenTop) <= regionHitSlop &&
                startOffset.x in (clampedLeft - regionHitSlop)..(clampedRight + regionHitSlop)
            val nearBottom = abs(startOffset.y - screenBottom) <= regionHitSlop &&
                startOffset.x in (clampedLeft - regionHitSlop)..(clampedRight + regionHitSlop)
            val inRect = startOffset.x in screenLeft..screenRight && startOffset.y in screenTop..screenBottom
            // Corners are checked before single edges, so a touch near two edges resizes both; on
            // a narrow rectangle where left and right are both near, left wins.
            dragMode.value = when {
                nearLeft && nearTop -> GeometryDragMode.TopLeft
                nearRight && nearTop -> GeometryDragMode.TopRight
                nearLeft && nearBottom -> GeometryDragMode.BottomLeft
                nearRight && nearBottom -> GeometryDragMode.BottomRight
                nearLeft -> GeometryDragMode.Left
                nearRight -> GeometryDragMode.Right
                nearTop -> GeometryDragMode.Top
                nearBottom -> GeometryDragMode.Bottom
                inRect -> GeometryDragMode.MoveRect
                else -> GeometryDragMode.None
            }
        }

        var isMultiTouch = false
        do {
            val event = awaitPointerEvent()
            val pressedCount = event.changes.count { it.pressed }
            // With two or more fingers down, zoom and pan are applied step by step to the current
            // values, unlike the single-finger path, which works from the start values.
            if (pressedCount >= 2) {
                val zoom = event.calculateZoom()
                val pan = event.calculatePan()
                // In step 0 the zoom limits follow gridDefaultImageScale; a default of 2 allows
                // 0.5 to 16. Other steps use a fixed 0.5 to 4.
                imageScale.floatValue = if (step.intValue == 0) {
                    (imageScale.floatValue * zoom).coerceIn(
                        gridDefaultImageScale.floatValue * 0.25f,
                        gridDefaultImageScale.floatValue * 8f
                    )
                } else {
                    (imageScale.floatValue * zoom).coerceIn(0.5f, 4f)
                }
                imageOffsetX.floatValue += pan.x
                imageOffsetY.floatValue += pan.y
                // Once set, this flag stays on for the rest of the gesture, so a finger left down
                // after a pinch cannot drive a single-finger edit with the left, top and
                // actualScale captured before the zoom.
                isMultiTouch = true
            } else if (!isMultiTouch) {
                // Only the first change in the event's list drives the single-finger edit.
                val change = event.changes.firstOrNull()
                if (change != null) {
                    val current = change.position
                    val delta = current - startOffset
                    // Screen deltas are divided by the scale to get bitmap pixels; at scale 2 a
                    // 30-pixel move is 15 bitmap pixels.
                    val patternDeltaX = delta.x / actualScale
                    val patternDeltaY = delta.y / actualScale
                    when (dragMode.value) {
                        GeometryDragMode.PanImage -> {
                            // Panning stays in screen pixels because the image offset is applied
                            // on screen after scaling.
                            imageOffsetX.floatValue = offsetX + delta.x
                            imageOffsetY.floatValue = offsetY + delta.y
                        }
                        GeometryDragMode.MoveGrid -> {
                            val patternSize = startGridSize * 5f
                            // The anchor is clamped so the five-cell pattern stays inside the
                            // bitmap; max(0, ...) keeps the range valid when the pattern is larger
                            // than the bitmap, pinning the anchor at 0.
                            anchorX.floatValue = (startAnchorX + patternDeltaX)
                                .coerceIn(0f, max(0f, bitmap.width - patternSize))
                            anchorY.floatValue = (startAnchorY + patternDeltaY)
                                .coerceIn(0f, max(0f, bitmap.height - patternSize))
                        }
                        GeometryDragMode.ResizeGrid -> {
                            // The pattern side is taken from the finger's bitmap position minus
                            // the anchor. The smaller of the two axes keeps it square, it is
                            // clamped to at least 10, and dividing by 5 gives the cell size. For
                            // example, with anchor (40, 60), a 200 by 300 bitmap and the finger at
                            // bitmap (140, 180), the sides are 100 and 120, the limit is 160, and
                            // gridSize becomes 20.
                            val patternSizeFromX = (current.x - left) / actualScale - startAnchorX
                            val patternSizeFromY = (current.y - top) / actualScale - startAnchorY
                            val maxPatternSize = max(
                                10f,
                                min(bitmap.width - startAnchorX, bitmap.height - startAnchorY)
                            )
                            gridSize.floatValue =
                                min(patternSizeFromX, patternSizeFromY).coerceIn(10f, maxPatternSize) / 5f
                            // Resizing grows from the fixed anchor, so the anchor is written back
                            // to its start value.
                            anchorX.floatValue = startAnchorX
                            anchorY.floatValue = startAnchorY
                        }
                        GeometryDragMode.MoveRect -> {
                            // Moving keeps the start width and height and only shifts the
                            // rectangle, clamping its top-left corner so it stays inside the
                            // bitmap.
                            val width = startRectRight - startRectLeft
                            val height = startRectBottom - startRectTop
                            rectLeft.floatValue = (startRectLeft + patternDeltaX).coerceIn(0f, bitmap.width - width)
                            rectTop.floatValue = (startRectTop + patternDeltaY).coerceIn(0f, bitmap.height - height)
                            rectRight.floatValue = rectLeft.floatValue + width
                            rectBottom.floatValue = rectTop.floatValue + height
                        }
                        GeometryDragMode.Left -> adjustLeft(patternDeltaX)
                        GeometryDragMode.Right -> adjustRight(patternDeltaX)
                        GeometryDragMode.Top -> adjustTop(patternDeltaY)
                        GeometryDragMode.Bottom -> adjustBottom(patternDeltaY)
                        GeometryDragMode.TopLeft -> {
                            adjustLeft(patternDeltaX)
                            adjustTop(patternDeltaY)
                        }
                        GeometryDragMode.TopRight -> {
                            adjustRight(patternDeltaX)
                            adjustTop(patternDeltaY)
                        }
                        GeometryDragMode.BottomLeft -> {
                            adjustLeft(patternDeltaX)
                            adjustBottom(patternDeltaY)
                        }
                        GeometryDragMode.BottomRight -> {
                            adjustRight(patternDeltaX)
                            adjustBottom(patternDeltaY)
                        }
                        else -> Unit
                    }
                    // In step 1, every rectangle edit is followed by clampRect, so edge and corner
                    // drags cannot push the rectangle outside the bitmap.
                    if (step.intValue == 1 &&
                        dragMode.value !in listOf(GeometryDragMode.None, GeometryDragMode.PanImage)
                    ) {
                        clampRect()
                    }
                }
            }
            // Every change is consumed so other handlers skip this event, and the loop ends only
            // when no pointer is still pressed.
            event.changes.forEach { it.consume() }
        } while (event.changes.any { it.pressed })
}
