/*
 * Moves the current selection into one chosen existing bucket, then closes the move dialog.
 */
package com.zenbedor.perler.ui.perler

import androidx.compose.runtime.MutableState

internal class MoveSelectedAndClose(private val bucket: OCRColorBucket, private val selectedBucket: OCRColorBucket?, private val currentCells: List<OCRBeadCell>, private val selectedKeys: MutableState<Set<String>>, private val selectedUnclassified: MutableState<Boolean>, private val unclassified: MutableState<List<OCRBeadCell>>, private val buckets: MutableState<List<OCRColorBucket>>, private val moveDialog: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        // The target is passed both by label and by id, unlike the new-bucket path in
        // ConfirmBucketAction, which passes only a label. The selected bucket and its cells are
        // the values captured when this action was built.
        moveSelected(
                            selectedBucket = selectedBucket,
                            currentCells = currentCells,
                            selectedKeys = selectedKeys,
                            selectedUnclassified = selectedUnclassified,
                            unclassified = unclassified,
                            buckets = buckets,
                            targetLabel = bucket.label,
                            targetBucketId = bucket.id
                        )
                        // The dialog closes only after the move call has returned.
                        moveDialog.value = false
    }

}
