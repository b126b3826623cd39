package com.zenbedor.perler.ui.perler

import androidx.compose.runtime.MutableState

/**
 * Takes the selected cells out of their group. Out of a bucket they become unclassified (the
 * position still holds a bead whose colour is now unknown); out of 未分类 they are dropped, as
 * nothing there was a bead. A bucket left empty is dropped. The selection is cleared afterwards.
 */
internal fun removeSelected(
    selectedBucket: OCRColorBucket?,
    currentCells: List<OCRBeadCell>,
    selectedKeys: MutableState<Set<String>>,
    selectedUnclassified: MutableState<Boolean>,
    unclassified: MutableState<List<OCRBeadCell>>,
    buckets: MutableState<List<OCRColorBucket>>,
) {
    val keys = selectedKeysOf(selectedKeys)
    val removing = currentCells.filter { cellKey(it) in keys }
    if (removing.isEmpty()) return
    val removedKeys = removing.mapTo(HashSet(), ::cellKey)
    if (isUnclassifiedSelected(selectedUnclassified)) {
        unclassified.value = unclassified.value.filterNot { cellKey(it) in removedKeys }
    } else if (selectedBucket != null) {
        buckets.value = buckets.value.mapNotNull { bucket ->
            if (bucket.id != selectedBucket.id) bucket
            else bucket.cells.filterNot { cellKey(it) in removedKeys }.takeIf { it.isNotEmpty() }?.let { bucket.copy(cells = it) }
        }
        // A position already unclassified is not listed twice.
        val known = unclassified.value.mapTo(HashSet(), ::cellKey)
        unclassified.value = (unclassified.value + removing.filterNot { cellKey(it) in known })
            .sortedWith(compareBy(GridAdjustmentScreenRemoveSelectedByY, GridAdjustmentScreenRemoveSelectedByX))
    }
    setSelectedKeys(selectedKeys, emptySet())
}
