/*
 * Runs one pinch-and-pan gesture: after the first press it starts from the latest zoom and
 * offsets, adds each event's zoom factor and pan to running totals, writes them to the mutable
 * states, and returns once no pointer is pressed.
 */
package com.zenbedor.perler.ui.perler

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.positionChanged

internal suspend fun AwaitPointerEventScope.zoomAndPanPointerInput(
    latestZoom: State<Float>,
    latestOffsetX: State<Float>,
    latestOffsetY: State<Float>,
    zoomScale: MutableFloatState,
    offsetX: MutableFloatState,
    offsetY: MutableFloatState,
) {
    // Passing requireUnconsumed = false lets a press that is already consumed still start the
    // gesture.
    awaitFirstDown(requireUnconsumed = false)
    var zoom = latestZoom.value
    var panX = latestOffsetX.value
    var panY = latestOffsetY.value
    while (true) {
        val event = awaitPointerEvent()
        // The running zoom is clamped after each event, so 4f times a 3x pinch stays at 8f.
        zoom = (zoom * event.calculateZoom()).coerceIn(0.25f, 8f)
        panX += event.calculatePan().x
        panY += event.calculatePan().y
        zoomScale.floatValue = zoom
        offsetX.floatValue = panX
        offsetY.floatValue = panY
        event.changes.forEach { change ->
            if (change.positionChanged()) change.consume()
        }
        if (event.changes.none { it.pressed }) break
    }
}
