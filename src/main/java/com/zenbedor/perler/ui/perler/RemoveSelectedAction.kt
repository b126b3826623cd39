/*
 * Deletes the selected cells by handing the selection and list states to removeSelected.
 */
package com.zenbedor.perler.ui.perler

import androidx.compose.runtime.MutableState

internal class RemoveSelectedAction(private val selectedBucket: OCRColorBucket?, private val currentCells: List<OCRBeadCell>, private val selectedKeys: MutableState<Set<String>>, private val selectedUnclassified: MutableState<Boolean>, private val unclassified: MutableState<List<OCRBeadCell>>, private val buckets: MutableState<List<OCRColorBucket>>) : () -> Unit {
    override fun invoke() {
        // selectedBucket and currentCells are fixed when this action is constructed, while the
        // MutableState arguments are read and written live, so the action must be rebuilt whenever
        // the selected bucket or its cells change.
        removeSelected(
                selectedBucket = selectedBucket,
                currentCells = currentCells,
                selectedKeys = selectedKeys,
                selectedUnclassified = selectedUnclassified,
                unclassified = unclassified,
                buckets = buckets
            )
    }

}
