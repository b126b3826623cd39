/*
 * Click handler that selects one bucket by passing its id to selectGroup.
 */
package com.zenbedor.perler.ui.perler

import androidx.compose.runtime.MutableState

internal class BucketSelectAction(
    private val bucket: OCRColorBucket,
    private val selectedBucketID: MutableState<String?>,
    private val selectedUnclassified: MutableState<Boolean>,
    private val selectedKeys: MutableState<Set<String>>,
) : () -> Unit {
    override fun invoke() {
        // False is the unclassified flag; UnclassifiedBucketItem calls selectGroup with null and
        // true instead.
        selectGroup(selectedBucketID, selectedUnclassified, selectedKeys, bucket.id, false)
    }
}
