/*
 * Follows one multi-touch pan and zoom gesture and reports the running scale and offsets through
 * the latest transform callback. Scale and offsets are read from the states once, at the first
 * press, and then accumulated locally. Outside changes to those states during the gesture are not
 * seen until the next gesture starts.
 */
package com.zenbedor.perler.ui.perler

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculateCentroid
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.runtime.FloatState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.positionChanged

class PerlerCanvasTransformGestures(
    private val scaleState: FloatState,
    private val offsetXState: FloatState,
    private val offsetYState: FloatState,
    private val latestOnTransform: State<(Float, Float, Float) -> Unit>,
) {
    suspend fun AwaitPointerEventScope.detectTransform() {
        // requireUnconsumed = false lets the gesture start even when another handler has already
        // consumed the down event.
        awaitFirstDown(requireUnconsumed = false)
        var scale = scaleState.floatValue
        var offsetX = offsetXState.floatValue
        var offsetY = offsetYState.floatValue
        do {
            val event = awaitPointerEvent()
            val zoom = event.calculateZoom()
            val pan = event.calculatePan()

            if (zoom != 1f || pan.x != 0f || pan.y != 0f) {
                val centroid = event.calculateCentroid()
                // Scale is clamped to 0.25..10, and scaleDelta is the factor actually applied. For
                // example, scale 8 with zoom 2 gives target 10 and a delta of 1.25.
                val targetScale = (scale * zoom).coerceIn(0.25f, 10f)
                val scaleDelta = targetScale / scale

                // Keep the point under the gesture centroid fixed while zooming.
                val canvasCenterX = size.width / 2f
                val canvasCenterY = size.height / 2f
                // dx and dy give the centroid relative to the canvas center after the current
                // offset is removed, which is the content point under the fingers.
                val dx = centroid.x - canvasCenterX - offsetX
                val dy = centroid.y - canvasCenterY - offsetY

                // Adding d*(1-delta) keeps that content point fixed. For example, dx 100 with
                // delta 2 moves the offset by -100 on top of the pan.
                offsetX += pan.x + dx * (1 - scaleDelta)
                offsetY += pan.y + dy * (1 - scaleDelta)
                scale *= scaleDelta

                latestOnTransform.value(scale, offsetX, offsetY)
                // Only changes that moved are consumed.
                event.changes.forEach { change ->
                    if (change.positionChanged()) change.consume()
                }
            }
        } while (event.changes.any { it.pressed })
    }
}
