/*
 * Renders one bucket row of a lazy list by index. It reads the bucket's label, cell count and
 * representative color, works out whether the row is highlighted, and hands BucketSelector a click
 * action and a double-click action, both built from the shared selection states.
 */
package com.zenbedor.perler.ui.perler

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color

internal class BucketItemContent(
    private val items: List<OCRColorBucket>,
    private val selectedBucket: OCRColorBucket?,
    private val selectedUnclassified: MutableState<Boolean>,
    private val selectedBucketID: MutableState<String?>,
    private val selectedKeys: MutableState<Set<String>>,
    private val renameBucket: MutableState<OCRColorBucket?>,
    private val labelInput: MutableState<String>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val bucket = items[index]
        val label = bucket.label
        val size = bucket.cells.size
        val color = Color(bucket.representativeColor)
        // A bucket is highlighted only when the unclassified entry is not selected and its id
        // equals selectedBucket's id, so a null selectedBucket highlights no row.
        val selected = if (!isUnclassifiedSelected(selectedUnclassified)) selectedBucket?.id == bucket.id else false
        BucketSelector(
            label = label,
            count = size,
            color = color,
            isSelected = selected,
            onClick = BucketSelectAction(bucket, selectedBucketID, selectedUnclassified, selectedKeys),
            onDoubleClick = BucketRenameAction(bucket, renameBucket, labelInput),
        )
    }
}
