package com.zenbedor.perler.ui.perler

import kotlin.comparisons.compareValues

class GroupCellsComparator : Comparator<OCRColorBucket> {

    override fun compare(p0: OCRColorBucket, p1: OCRColorBucket): Int {
        // Larger buckets first, the same ordering as DedupeBucketComparator and
        // MergeOrphanBucketComparator.
        return compareValues(p1.cells.size, p0.cells.size)
    }
}
