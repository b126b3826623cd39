/*
 * Bundles one scan's colour buckets, unclassified cells, grid, optional pattern rectangle and grid
 * offsets.
 */
package com.zenbedor.perler.ui.perler

/**
 * The grid offset steps default to zero, and patternRect may be null.
 */
data class OCRScanResult(
    val buckets: List<OCRColorBucket>,
    val unclassified: List<OCRBeadCell>,
    val grid: GridData,
    val patternRect: PatternRect?,
    val gridOffsetStepsX: Int = 0,
    val gridOffsetStepsY: Int = 0
)
