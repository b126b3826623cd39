/*
 * Wraps another bucket comparator and breaks its ties by cell count, putting buckets with more
 * cells first.
 */
package com.zenbedor.perler.ui.perler

import kotlin.comparisons.compareValues

class ThenByCellCountComparator(private val primary: Comparator<OCRColorBucket>) : Comparator<OCRColorBucket> {

    override fun compare(a: OCRColorBucket, b: OCRColorBucket): Int {
        val previousCompareResult = primary.compare(a, b)
        // For example, if primary returns 0, a has 3 cells and b has 5, then compareValues(5, 3)
        // is positive, so b sorts ahead of a.
        return if (previousCompareResult != 0) previousCompareResult
        else compareValues(b.cells.size, a.cells.size)
    }
}
