package com.zenbedor.perler.ui.perler

/**
 * Drops healed (unconfirmed) cells with no bucket cell among their eight neighbours: a lone guess
 * away from the pattern is more likely stray ink than a bead. Confident cells always stay.
 */
internal fun removeIsolatedHealedCells(buckets: List<OCRColorBucket>): List<OCRColorBucket> {
    val occupied = buckets.flatMap { bucket -> bucket.cells.map { "${it.x},${it.y}" } }.toSet()
    return buckets.map { bucket ->
        bucket.copy(cells = bucket.cells.filter { cell ->
            cell.isConfident || (-1..1).any { dy -> (-1..1).any { dx -> (dx != 0 || dy != 0) && "${cell.x + dx},${cell.y + dy}" in occupied } }
        })
    }
}
