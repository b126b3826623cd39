/*
 * Flips one cell's membership in the selection: its cellKey is removed if present, otherwise
 * added, and the new set is written back.
 */
package com.zenbedor.perler.ui.perler

import androidx.compose.runtime.MutableState

internal class ToggleCellSelection(
    private val cell: OCRBeadCell,
    private val selectedKeys: MutableState<Set<String>>,
) : () -> Unit {
    override fun invoke() {
        val key = cellKey(cell)
        setSelectedKeys(selectedKeys, if (selectedKeysOf(selectedKeys).contains(key)) selectedKeysOf(selectedKeys) - key else selectedKeysOf(selectedKeys) + key)
    }
}
