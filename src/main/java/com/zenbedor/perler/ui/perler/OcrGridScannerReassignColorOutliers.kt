package com.zenbedor.perler.ui.perler

/**
 * Moves unconfirmed cells whose colour is far from their bucket's (over [OUTLIER_COLOR_DISTANCE])
 * into the bucket whose colour fits them (within [HEAL_COLOR_DISTANCE]). Confident cells stay:
 * their label was read cleanly. Colours stay those of the confident cells.
 */
internal fun reassignColorOutliers(buckets: List<OCRColorBucket>): List<OCRColorBucket> {
    val moves = buckets.flatMap { bucket ->
        bucket.cells.filter { !it.isConfident && it.color.perceptualDistanceTo(bucket.representativeColor) > OUTLIER_COLOR_DISTANCE }.mapNotNull { cell ->
            buckets.filter { it.id != bucket.id }.minByOrNull { it.representativeColor.perceptualDistanceTo(cell.color) }
                ?.takeIf { it.representativeColor.perceptualDistanceTo(cell.color) < HEAL_COLOR_DISTANCE }
                ?.let { target -> Triple(cell, bucket.id, target) }
        }
    }
    if (moves.isEmpty()) return buckets
    return buckets.map { bucket ->
        val kept = bucket.cells.filter { cell -> moves.none { it.first == cell && it.second == bucket.id } }
        val gained = moves.filter { it.third.id == bucket.id }.map { it.first.copy(label = bucket.label) }
        bucket.withCells(kept + gained)
    }
}

internal const val OUTLIER_COLOR_DISTANCE = 100.0
