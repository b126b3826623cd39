package com.zenbedor.perler.ui.perler

import androidx.compose.runtime.MutableState

/**
 * Moves the selected cells of the group on show into the bucket [targetBucketId]; with no id (or
 * an id no longer present) into the bucket labelled [targetLabel], made new if none has it, so
 * one label never ends up split over two buckets.
 * Moved cells take the target's label, since each cell carries its own. A source bucket left
 * empty is dropped so no 0-count colour reaches the tool. The selection is cleared afterwards.
 */
internal fun moveSelected(
    selectedBucket: OCRColorBucket?,
    currentCells: List<OCRBeadCell>,
    selectedKeys: MutableState<Set<String>>,
    selectedUnclassified: MutableState<Boolean>,
    unclassified: MutableState<List<OCRBeadCell>>,
    buckets: MutableState<List<OCRColorBucket>>,
    targetLabel: String,
    targetBucketId: String? = null,
) {
    val keys = selectedKeysOf(selectedKeys)
    // Only cells on show move; the selection is checked against them, not the whole pattern.
    val moving = currentCells.filter { cellKey(it) in keys }
    if (moving.isEmpty()) return
    val movedKeys = moving.mapTo(HashSet(), ::cellKey)
    val fromUnclassified = isUnclassifiedSelected(selectedUnclassified)
    val all = buckets.value
    val target = all.firstOrNull { it.id == targetBucketId }
        ?: all.firstOrNull { it.label == targetLabel }
    val label = target?.label ?: targetLabel
    val moved = moving.map { it.copy(label = label) }
    if (fromUnclassified) unclassified.value = unclassified.value.filterNot { cellKey(it) in movedKeys }
    val updated = all.mapNotNull { bucket ->
        val isSource = !fromUnclassified && bucket.id == selectedBucket?.id
        var cells = if (isSource) bucket.cells.filterNot { cellKey(it) in movedKeys } else bucket.cells
        if (bucket.id == target?.id) cells = (cells + moved).sortedWith(compareBy(GridAdjustmentScreenMoveSelectedByY, GridAdjustmentScreenMoveSelectedByX))
        if (isSource && cells.isEmpty()) null else if (cells === bucket.cells) bucket else bucket.copy(cells = cells)
    }
    buckets.value = if (target != null) updated else updated + OCRColorBucket(
        label = label,
        representativeColor = moving.first().color,
        cells = moved.sortedWith(compareBy(GridAdjustmentScreenNewBucketByY, GridAdjustmentScreenNewBucketByX)),
    )
    setSelectedKeys(selectedKeys, emptySet())
}
