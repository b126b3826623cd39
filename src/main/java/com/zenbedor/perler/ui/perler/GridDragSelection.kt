/*
 * Handles one press on the cell grid in the Initial pass. A press that starts on an already
 * selected cell is taken over and consumed, and once it moves past the touch slop, each move
 * segment goes to selectAlong. A second pressed pointer, or losing the tracked pointer, ends the
 * gesture early.
 */
package com.zenbedor.perler.ui.perler

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass

internal suspend fun AwaitPointerEventScope.detectDragSelection(
    cellGridState: LazyGridState,
    currentCells: List<OCRBeadCell>,
    selectedKeys: MutableState<Set<String>>,
) {
    val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
    // A press off any cell, or on an unselected cell, returns without consuming, which leaves the
    // gesture to other handlers.
    val startKey = keyAt(cellGridState, currentCells, down.position.x, down.position.y) ?: return
    if (startKey !in selectedKeysOf(selectedKeys)) return
    down.consume()
    var lastPosition = down.position
    var dragging = false
    while (true) {
        val event = awaitPointerEvent(PointerEventPass.Initial)
        val change = event.changes.firstOrNull { it.id == down.id } ?: return
        val multiTouch = event.changes.any { it.id != down.id && it.pressed }
        if (multiTouch) {
            change.consume()
            return
        }
        change.consume()
        if (!dragging && (change.position - down.position).getDistance() > viewConfiguration.touchSlop) {
            dragging = true
            // Resetting to the down position makes the first segment start at the press point, so
            // cells crossed within the slop are included.
            lastPosition = down.position
        }
        if (dragging) {
            selectAlong(cellGridState, currentCells, selectedKeys, lastPosition, change.position)
        }
        lastPosition = change.position
        if (!change.pressed) break
    }
    val endKey = keyAt(cellGridState, currentCells, lastPosition.x, lastPosition.y)
    if (!dragging && endKey == startKey) {
        // 未拖动、在同一格子上松开的单击会取消该格子的选中
        setSelectedKeys(selectedKeys, selectedKeysOf(selectedKeys) - startKey)
    }
}
