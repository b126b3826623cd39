package com.zenbedor.perler.ui.perler

import androidx.compose.runtime.MutableState

/**
 * Shows another group (a bucket by id, or the unclassified cells) and drops the selection: keys
 * are plain positions, so keys left from the old group would act on cells the user cannot see.
 */
internal fun selectGroup(
    selectedBucketID: MutableState<String?>,
    selectedUnclassified: MutableState<Boolean>,
    selectedKeys: MutableState<Set<String>>,
    bucketId: String?,
    unclassified: Boolean,
) {
    selectedBucketID.value = bucketId
    selectedUnclassified.value = unclassified
    setSelectedKeys(selectedKeys, emptySet())
}
