/*
 * Orders buckets by cell count, largest first, because b's size is compared against a's.
 */
package com.zenbedor.perler.ui.perler

import kotlin.comparisons.compareValues

class DedupeBucketComparator: Comparator<OCRColorBucket> {

    override fun compare(a: OCRColorBucket, b: OCRColorBucket): Int {
        return compareValues(b.cells.size, a.cells.size)
    }
}
