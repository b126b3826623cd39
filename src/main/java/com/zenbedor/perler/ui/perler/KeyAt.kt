package com.zenbedor.perler.ui.perler

import androidx.compose.foundation.lazy.grid.LazyGridState

/**
 * The key of the cell tile under (x, y), in the grid's own coordinates, or null over a gap or
 * outside the laid-out tiles. Edges are half-open so a point on a shared edge picks one tile.
 */
internal fun keyAt(cellGridState: LazyGridState, currentCells: List<OCRBeadCell>, x: Float, y: Float): String? {
    val item = cellGridState.layoutInfo.visibleItemsInfo.firstOrNull {
        x >= it.offset.x && x < it.offset.x + it.size.width && y >= it.offset.y && y < it.offset.y + it.size.height
    } ?: return null
    return currentCells.getOrNull(item.index)?.let(::cellKey)
}
