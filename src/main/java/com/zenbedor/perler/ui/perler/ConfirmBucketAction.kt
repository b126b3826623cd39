/*
 * Confirm handler for the bucket dialog, which does one of two things depending on whether a
 * bucket was being renamed when this action was built.
 */
package com.zenbedor.perler.ui.perler

import androidx.compose.runtime.MutableState

internal class ConfirmBucketAction(private val renaming: OCRColorBucket?, private val labelInput: MutableState<String>, private val selectedBucket: OCRColorBucket?, private val currentCells: List<OCRBeadCell>, private val selectedKeys: MutableState<Set<String>>, private val selectedUnclassified: MutableState<Boolean>, private val unclassified: MutableState<List<OCRBeadCell>>, private val buckets: MutableState<List<OCRColorBucket>>, private val newBucketDialog: MutableState<Boolean>, private val renameBucket: MutableState<OCRColorBucket?>) : () -> Unit {
    override fun invoke() {
        // With no rename target, the raw label text goes to moveSelected, together with the
        // selection snapshot captured at construction.
        if (renaming == null) {
                        moveSelected(
                            selectedBucket = selectedBucket,
                            currentCells = currentCells,
                            selectedKeys = selectedKeys,
                            selectedUnclassified = selectedUnclassified,
                            unclassified = unclassified,
                            buckets = buckets,
                            targetLabel = labelInput.value
                        )
                    } else {
                        // A rename normalises the input, so " red " becomes "RED".
                        val label = labelInput.value.trim().uppercase()
                        // Every bucket whose id matches the rename target gets the new label, and
                        // so do all of its cells, which keeps cell labels in step with their
                        // bucket; other buckets pass through unchanged.
                        buckets.value = buckets.value.map { bucket ->
                            if (bucket.id == renaming.id)
                                bucket.copy(
                                    label = label,
                                    cells = bucket.cells.map { it.copy(label = label) }
                                )
                            else bucket
                        }
                    }
                    // Both branches close the dialog and clear the rename target afterwards.
                    newBucketDialog.value = false
                    renameBucket.value = null
    }

}
