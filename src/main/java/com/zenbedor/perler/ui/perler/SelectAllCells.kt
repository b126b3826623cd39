/*
 * Replaces the selection with the keys of every current cell, kept in list order by a
 * LinkedHashSet.
 */
package com.zenbedor.perler.ui.perler

import androidx.compose.runtime.MutableState

internal class SelectAllCells(
    private val currentCells: List<OCRBeadCell>,
    private val selectedKeys: MutableState<Set<String>>,
) : () -> Unit {
    override fun invoke() {
        setSelectedKeys(selectedKeys, currentCells.mapTo(LinkedHashSet(), ::cellKey))
    }
}
