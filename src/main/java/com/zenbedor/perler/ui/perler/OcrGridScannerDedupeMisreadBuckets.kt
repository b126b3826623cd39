package com.zenbedor.perler.ui.perler

/**
 * A label still held by several buckets of different colours names one bead colour: the bucket
 * with most cells sets the standard, and the others are misreads of other codes. They are dropped
 * here; healCells later places their cells by colour.
 */
internal fun dedupeMisreadBuckets(buckets: List<OCRColorBucket>): List<OCRColorBucket> {
    val standards = LinkedHashMap<String, StandardLabel>()
    return buckets.sortedWith(DedupeBucketComparator()).filter { bucket ->
        val standard = StandardLabel(bucket.label, bucket.representativeColor, bucket.representativeColor.isDarkColor(), bucket.cells.count { it.isConfident })
        standards.putIfAbsent(bucket.label, standard) == null
    }
}
