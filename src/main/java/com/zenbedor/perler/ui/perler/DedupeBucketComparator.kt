package com.zenbedor.perler.ui.perler

import kotlin.comparisons.compareValues

class DedupeBucketComparator: Comparator<OCRColorBucket> {

    override fun compare(p0: OCRColorBucket, p1: OCRColorBucket): Int {
        // The arguments are swapped, so buckets with more cells sort first.
        return compareValues(p1.cells.size, p0.cells.size)
    }
}
