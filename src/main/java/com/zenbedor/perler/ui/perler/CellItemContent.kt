/*
 * Draws one cell tile of a lazy grid by index with AdjustmentCellTile, passing the shared source
 * bitmap and grid, and ties its highlight to selectedKeys.
 */
package com.zenbedor.perler.ui.perler

import android.graphics.Bitmap
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class CellItemContent(
    private val items: List<OCRBeadCell>,
    private val sourceBitmap: Bitmap,
    private val grid: GridData,
    private val selectedKeys: MutableState<Set<String>>,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        val cell = items[index]
        AdjustmentCellTile(
            cell = cell,
            sourceBitmap = sourceBitmap,
            grid = grid,
            isSelected = selectedKeysOf(selectedKeys).contains(cellKey(cell)),
            onClick = ToggleCellSelection(cell, selectedKeys),
        )
    }
}
