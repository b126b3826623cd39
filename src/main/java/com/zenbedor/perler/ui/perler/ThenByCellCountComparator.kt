package com.zenbedor.perler.ui.perler

import kotlin.comparisons.compareValues

class ThenByCellCountComparator(private val thisThenByDescending: Comparator<OCRColorBucket>) : Comparator<OCRColorBucket> {

    override fun compare(p0: OCRColorBucket, p1: OCRColorBucket): Int {
        val previousCompareResult = thisThenByDescending.compare(p0, p1)
        // Cell count only breaks ties: when the wrapped comparator returns zero, larger buckets
        // come first.
        return if (previousCompareResult != 0) previousCompareResult
        else compareValues(p1.cells.size, p0.cells.size)
    }
}
