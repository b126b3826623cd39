package com.zenbedor.perler.ui.perler

/**
 * Joins the one-cell buckets of each label, split by colour: cells of one label whose colours lie
 * apart are different beads, one of them misread, so they form separate buckets (each cell joins
 * the first bucket within [GROUP_COLOR_DISTANCE] of its running colour). Largest first.
 */
internal fun groupCells(allBuckets: List<OCRColorBucket>): List<OCRColorBucket> {
    val grouped = ArrayList<OCRColorBucket>()
    allBuckets.flatMap { it.cells }.groupBy { it.label }.forEach { (label, cells) ->
        val groups = ArrayList<OCRColorBucket>()
        cells.sortedWith(compareBy(BucketCellYSelector, BucketCellXSelector)).forEach { cell ->
            val index = groups.indexOfFirst { it.representativeColor.perceptualDistanceTo(cell.color) < GROUP_COLOR_DISTANCE }
            if (index < 0) groups += OCRColorBucket(label = label, representativeColor = cell.color, cells = listOf(cell), anchorX = cell.x, anchorY = cell.y)
            else groups[index] = groups[index].withCells(groups[index].cells + cell)
        }
        grouped += groups
    }
    return grouped.sortedWith(GroupCellsComparator())
}

internal const val GROUP_COLOR_DISTANCE = 60.0
