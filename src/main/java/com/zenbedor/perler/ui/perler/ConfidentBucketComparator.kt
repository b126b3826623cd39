package com.zenbedor.perler.ui.perler

import kotlin.comparisons.compareValues

class ConfidentBucketComparator : Comparator<OCRColorBucket> {

    // Buckets holding at least one confident cell sort first
    override fun compare(p0: OCRColorBucket, p1: OCRColorBucket): Int {
        val left = p1.cells.any { it.isConfident }
        val right = p0.cells.any { it.isConfident }
        // false orders before true, so comparing p1 against p0 puts confident buckets first.
        return compareValues(left, right)
    }

}
