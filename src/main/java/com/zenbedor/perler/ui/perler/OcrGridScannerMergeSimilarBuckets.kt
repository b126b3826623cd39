package com.zenbedor.perler.ui.perler

/**
 * Joins buckets of one label whose colours are still near each other (within
 * [SIMILAR_COLOR_DISTANCE]): shading or compression split them in groupCells, not a misread. The
 * bigger bucket keeps its id and anchor.
 */
internal fun mergeSimilarBuckets(buckets: List<OCRColorBucket>): List<OCRColorBucket> {
    val merged = ArrayList<OCRColorBucket>()
    buckets.sortedWith(ThenByCellCountComparator(ConfidentBucketComparator())).forEach { bucket ->
        val index = merged.indexOfFirst { it.label == bucket.label && it.representativeColor.perceptualDistanceTo(bucket.representativeColor) < SIMILAR_COLOR_DISTANCE }
        if (index < 0) merged += bucket else merged[index] = merged[index].withCells(merged[index].cells + bucket.cells)
    }
    return merged
}

internal const val SIMILAR_COLOR_DISTANCE = 100.0
