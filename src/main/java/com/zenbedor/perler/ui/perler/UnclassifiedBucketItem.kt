/*
 * Composable list item for the unclassified cells that shows their count and selects that group on
 * click.
 */
package com.zenbedor.perler.ui.perler

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color

internal class UnclassifiedBucketItem(
    private val selectedBucketID: MutableState<String?>,
    private val selectedUnclassified: MutableState<Boolean>,
    private val selectedKeys: MutableState<Set<String>>,
    private val unclassified: MutableState<List<OCRBeadCell>>,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        // Values are read during composition, so the count and highlight follow state changes. A
        // click passes a null id and true to selectGroup, which marks the unclassified group as
        // selected instead of a bucket.
        BucketSelector(
            label = "未分类",
            count = unclassified.value.size,
            color = Color(0xFFE0E0E0),
            isSelected = selectedUnclassified.value,
            onClick = { selectGroup(selectedBucketID, selectedUnclassified, selectedKeys, null, true) },
        )
    }
}
