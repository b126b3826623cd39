package com.zenbedor.perler.ui.perler

import android.graphics.Bitmap
import android.graphics.Rect

/**
 * Fills the pattern cells (startGridX..endGridX, startGridY..endGridY, inclusive, within scanRect)
 * that no bucket holds yet. A cell with a reading (a dropped confident one from allBuckets, else an
 * unconfirmed one) joins the bucket of that label when its colour fits; otherwise a cell with a
 * reading or with ink joins the bucket nearest in colour within [HEAL_COLOR_DISTANCE], since the
 * colour outweighs a doubtful reading. Inked cells still without a bucket or reading are
 * unclassified. Cells without ink are empty paper. Healed cells are never confident.
 */
internal fun healCells(
    bitmap: Bitmap,
    grid: GridData,
    scanRect: Rect,
    startGridX: Int,
    endGridX: Int,
    startGridY: Int,
    endGridY: Int,
    buckets: List<OCRColorBucket>,
    allBuckets: List<OCRColorBucket>,
    coordinatesAlreadyHandled: Set<String>,
    excludedCoordinates: Set<String>,
    unconfirmedReadingsByGridKey: Map<String, OCRBeadCell>,
    requireFullCell: Boolean,
): OcrHealResult {
    val reader = BitmapPixelReader(bitmap)
    val readings = allBuckets.flatMap { it.cells }.associateBy { "${it.x},${it.y}" }
    val added = buckets.associate { it.id to ArrayList<OCRBeadCell>() }
    val unclassified = ArrayList<OCRBeadCell>()
    val candidates = LinkedHashMap<String, OCRBeadCell>()
    for (y in startGridY..endGridY) for (x in startGridX..endGridX) {
        val key = "$x,$y"
        if (key in coordinatesAlreadyHandled || key in excludedCoordinates || !containsGridCell(scanRect, x, y, grid, requireFullCell)) continue
        val color = cellColor(reader, x, y, grid)
        val reading = (readings[key] ?: unconfirmedReadingsByGridKey[key])?.copy(color = color, isConfident = false)
        if (reading != null) candidates[key] = reading
        else if (!cellHasInk(reader, x, y, grid, color)) continue
        val fits = { bucket: OCRColorBucket -> bucket.representativeColor.perceptualDistanceTo(color) < HEAL_COLOR_DISTANCE }
        val target = buckets.firstOrNull { it.label == reading?.label }?.takeIf(fits)
            ?: buckets.minByOrNull { it.representativeColor.perceptualDistanceTo(color) }?.takeIf(fits)
        when {
            target != null -> added.getValue(target.id) += OCRBeadCell(x, y, target.label, color, false)
            reading == null -> unclassified += OCRBeadCell(x, y, "", color, false)
        }
    }
    return OcrHealResult(
        buckets = buckets.map { bucket -> added.getValue(bucket.id).let { if (it.isEmpty()) bucket else bucket.withCells(bucket.cells + it) } },
        unclassified = unclassified,
        reliableTextCandidates = candidates,
    )
}

internal const val HEAL_COLOR_DISTANCE = 60.0
