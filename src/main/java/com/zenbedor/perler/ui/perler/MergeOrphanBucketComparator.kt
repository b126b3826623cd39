package com.zenbedor.perler.ui.perler

import kotlin.comparisons.compareValues

class MergeOrphanBucketComparator: Comparator<OCRColorBucket> {

    override fun compare(p0: OCRColorBucket, p1: OCRColorBucket): Int {
        // Descending by cell count, so the largest bucket comes first.
        return compareValues(p1.cells.size, p0.cells.size)
    }
}
