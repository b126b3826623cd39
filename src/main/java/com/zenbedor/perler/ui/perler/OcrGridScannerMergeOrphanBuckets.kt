package com.zenbedor.perler.ui.perler

/**
 * A bucket of at most [ORPHAN_MAX_CELLS] cells whose colour is nearly that of a larger bucket
 * (within [ORPHAN_COLOR_DISTANCE]) is taken for a misread of its code and joins it. Small buckets
 * of a colour of their own stay: a pattern may use a colour once.
 */
internal fun mergeOrphanBuckets(buckets: List<OCRColorBucket>): List<OCRColorBucket> {
    val kept = ArrayList<OCRColorBucket>()
    buckets.sortedWith(MergeOrphanBucketComparator()).forEach { bucket ->
        val index = if (bucket.cells.size > ORPHAN_MAX_CELLS) -1 else kept.indexOfFirst {
            it.cells.size > bucket.cells.size && it.representativeColor.perceptualDistanceTo(bucket.representativeColor) < ORPHAN_COLOR_DISTANCE
        }
        if (index < 0) kept += bucket
        else kept[index] = kept[index].withCells(kept[index].cells + bucket.cells.map { it.copy(label = kept[index].label, isConfident = false) })
    }
    return kept
}

internal const val ORPHAN_MAX_CELLS = 2
internal const val ORPHAN_COLOR_DISTANCE = 35.0
