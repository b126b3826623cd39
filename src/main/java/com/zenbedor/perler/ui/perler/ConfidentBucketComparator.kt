package com.zenbedor.perler.ui.perler

import kotlin.comparisons.compareValues

class ConfidentBucketComparator : Comparator<OCRColorBucket> {

    // Buckets holding at least one confident cell sort first
    override fun compare(a: OCRColorBucket, b: OCRColorBucket): Int {
        val left = b.cells.any { it.isConfident }
        val right = a.cells.any { it.isConfident }
        // false orders before true, so comparing b against a puts confident buckets first.
        return compareValues(left, right)
    }

}
