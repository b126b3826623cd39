/*
 * Orders colour buckets by cell count, largest first, because compareValues gets its arguments
 * swapped.
 */
package com.zenbedor.perler.ui.perler

import kotlin.comparisons.compareValues

internal class BucketSizeDescending : Comparator<OCRColorBucket> {
    override fun compare(left: OCRColorBucket, right: OCRColorBucket): Int = compareValues(right.cells.size, left.cells.size)
}
