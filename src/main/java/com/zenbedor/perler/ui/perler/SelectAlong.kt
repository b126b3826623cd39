package com.zenbedor.perler.ui.perler

import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.lerp
import kotlin.math.ceil
import kotlin.math.min

/**
 * Adds every tile the segment [from]–[to] passes over to the selection (a drag only adds).
 * Points are sampled at half the smallest tile side, so a fast drag whose pointer events lie
 * several tiles apart still catches each tile in between.
 */
internal fun selectAlong(
    cellGridState: LazyGridState,
    currentCells: List<OCRBeadCell>,
    selectedKeys: MutableState<Set<String>>,
    from: Offset,
    to: Offset,
) {
    val tile = cellGridState.layoutInfo.visibleItemsInfo.minOfOrNull { min(it.size.width, it.size.height) } ?: return
    val steps = ceil((to - from).getDistance() / (tile / 2f).coerceAtLeast(1f)).toInt()
    val passed = LinkedHashSet<String>()
    for (i in 0..steps) {
        val point = if (steps == 0) to else lerp(from, to, i / steps.toFloat())
        keyAt(cellGridState, currentCells, point.x, point.y)?.let(passed::add)
    }
    val current = selectedKeysOf(selectedKeys)
    if (!current.containsAll(passed)) setSelectedKeys(selectedKeys, current + passed)
}
