/*
 * Converts the hit radii for grid handles and region corners from dp to pixels. It then builds a
 * gesture handler with gridGeometryGestureBlock from the shared image, grid, rectangle, step and
 * drag-mode states, and runs that handler for every gesture in this pointer scope. All results
 * flow back only through the passed mutable states.
 */
package com.zenbedor.perler.ui.perler

import android.graphics.Bitmap
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.dp

internal suspend fun PointerInputScope.handleGridGeometryGestures(
    fitScale: Float,
    bitmap: Bitmap,
    widthPx: Float,
    heightPx: Float,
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
) {
    // toPx uses this scope's density, so at density 2 the handle radius is 36 px and the corner
    // slop is 88 px.
    val handleTouchRadius = 18.dp.toPx()
    val outsideCornerRadius = 44.dp.toPx()
    val gesture = gridGeometryGestureBlock(
        fitScale = fitScale,
        bitmap = bitmap,
        widthPx = widthPx,
        heightPx = heightPx,
        gridHandleRadius = handleTouchRadius,
        regionHitSlop = outsideCornerRadius,
        imageScale = imageScale,
        imageOffsetX = imageOffsetX,
        imageOffsetY = imageOffsetY,
        anchorX = anchorX,
        anchorY = anchorY,
        gridSize = gridSize,
        rectLeft = rectLeft,
        rectTop = rectTop,
        rectRight = rectRight,
        rectBottom = rectBottom,
        step = step,
        dragMode = dragMode,
        gridDefaultImageScale = gridDefaultImageScale
    )

    // awaitEachGesture runs the block once per gesture and starts over after all pointers lift,
    // until the pointer-input coroutine is cancelled.
    awaitEachGesture(gesture)
}
