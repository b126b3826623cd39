/*
 * Finds and classifies bead cells inside a region of a grid-aligned bitmap. The region is turned
 * into a range of grid cell indices and cut into square chunks of cells. The chunks go to
 * startScanChunks with a semaphore that limits concurrency, and that call fills shared bucket and
 * reading collections. Afterwards the buckets are grouped, cleaned against the detected axis
 * number labels, healed, refined and sorted. The steps run in a fixed order because each one feeds
 * the coordinates or buckets used by the next.
 */
package com.zenbedor.perler.ui.perler

import android.graphics.Bitmap
import android.graphics.Rect
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore
import kotlin.comparisons.compareBy
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.roundToInt
import kotlin.ranges.coerceAtLeast

suspend fun OcrGridScanner.startScanBody(
    regionRect: PatternRect?,
    bitmap: Bitmap,
    grid: GridData,
    requiresFullCellInsideRegion: Boolean,
): OCRScanResult {
    // A null region scans the whole bitmap.
    val rectPx = regionRect?.toAndroidRect(bitmap) ?: Rect(0, 0, bitmap.width, bitmap.height)
    // floor on the start and ceil on the end include partly covered cells, and the end index is
    // exclusive. Example: with confirmedX 10, gridSize 20, left 35 and right 95, startX is
    // floor(25/20) = 1 and endX is ceil(85/20) = 5, so columns 1 to 4 and gridWidth 4.
    val startX = floor((rectPx.left - grid.confirmedX).toDouble() / grid.gridSize).toInt()
    val endX = ceil((rectPx.right - grid.confirmedX).toDouble() / grid.gridSize).toInt()
    val startY = floor((rectPx.top - grid.confirmedY).toDouble() / grid.gridSize).toInt()
    val endY = ceil((rectPx.bottom - grid.confirmedY).toDouble() / grid.gridSize).toInt()
    val gridWidth = endX - startX
    val gridHeight = endY - startY
    // Negative spans are clamped to zero so they cannot form a large product. A 60 by 60 range has
    // 3600 cells, which is over 3000, so it uses 20-cell chunks; smaller ranges use 10.
    val chunkSizeCells = if (gridWidth.coerceAtLeast(0) * gridHeight.coerceAtLeast(0) > 3000) 20 else 10
    val chunks = ArrayList<OcrGridScanner.ScanChunk>()
    var yStart = startY
    while (yStart < endY) {
        var xStart = startX
        while (xStart < endX) {
            // Each chunk's pixel bounds are computed from the grid origin and then rounded. Chunks
            // at the edge may extend past the region before the rect is intersected.
            val chunkLeftPx = (grid.confirmedX + xStart * grid.gridSize).roundToInt()
            val chunkTopPx = (grid.confirmedY + yStart * grid.gridSize).roundToInt()
            val chunkRightPx = (grid.confirmedX + (xStart + chunkSizeCells) * grid.gridSize).roundToInt()
            val chunkBottomPx = (grid.confirmedY + (yStart + chunkSizeCells) * grid.gridSize).roundToInt()
            val chunkRect = Rect(chunkLeftPx, chunkTopPx, chunkRightPx, chunkBottomPx).intersected(rectPx, bitmap.width, bitmap.height)
            // Slivers 4 px or less wide or high are not scanned.
            if (chunkRect.width() > 4 && chunkRect.height() > 4) {
                chunks.add(OcrGridScanner.ScanChunk(startGridX = xStart, startGridY = yStart, sourceRect = chunkRect))
            }
            xStart += chunkSizeCells
        }
        yStart += chunkSizeCells
    }

    // These accumulators are shared by all chunk scans. The LinkedHash types keep the order in
    // which entries were first inserted.
    val allBuckets = ArrayList<OCRColorBucket>()
    val recognizedCoordinates = LinkedHashSet<String>()
    val unconfirmedReadingsByGridKey = LinkedHashMap<String, OCRBeadCell>()
    val numberReadingsByGridKey = LinkedHashMap<String, OCRBeadCell>()
    // Stays at least 1 even when no chunk survived the size filter.
    val totalChunks = chunks.size.coerceAtLeast(1)
    // At least two permits, even on a single-core device.
    val concurrency = Runtime.getRuntime().availableProcessors().coerceAtLeast(2)
    val semaphore = Semaphore(concurrency)

    // coroutineScope returns only after every coroutine started in it finishes, so the collections
    // are complete before grouping.
    coroutineScope {
        startScanChunks(
            chunks = chunks,
            semaphore = semaphore,
            bitmap = bitmap,
            grid = grid,
            allBuckets = allBuckets,
            numberReadingsByGridKey = numberReadingsByGridKey,
            completedChunks = 0,
            totalChunks = totalChunks,
            recognizedCoordinates = recognizedCoordinates,
            unconfirmedReadingsByGridKey = unconfirmedReadingsByGridKey,
        )
    }

    // Cells are grouped first, then similar buckets merge, then misread duplicates are removed.
    val groupedBuckets = dedupeMisreadBuckets(mergeSimilarBuckets(groupCells(allBuckets)))

        val numberCoords = detectAxisNumberCoords(
            numberReadingsByGridKey = numberReadingsByGridKey,
            startGridX = startX,
            endGridX = endX,
            startGridY = startY,
            endGridY = endY,
            scanRect = rectPx,
            grid = grid,
        )
        val axisBounds = numberCoords.bounds
        val excludedRows = numberCoords.excludedRows
        val excludedCols = numberCoords.excludedCols
        val excludedCoordinates = numberCoords.excludedCoordinates
        val minColLabel = numberCoords.minCol
        val maxColLabel = numberCoords.maxCol
        val minRowLabel = numberCoords.minRow
        val maxRowLabel = numberCoords.maxRow
        // Drops cells on label rows or columns and cells outside the axis bounds, honouring the
        // full-cell flag. Buckets left empty are removed.
        val cleanedGroupedBuckets = groupedBuckets.map { bucket ->
            bucket.copy(
                cells = bucket.cells.filter { cell -> cell.y !in excludedRows && cell.x !in excludedCols && containsGridCell(axisBounds, cell.x, cell.y, grid, requiresFullCellInsideRegion) },
            )
        }.filter { bucket -> bucket.cells.isNotEmpty() }

        // Keys use the "x,y" form so healing skips cells that are already classified.
        val existingCoordinates = LinkedHashSet<String>()
        cleanedGroupedBuckets.forEach { bucket -> bucket.cells.forEach { cell -> existingCoordinates.add("${cell.x},${cell.y}") } }
        // Healing covers only the label range from minCol to maxCol and from minRow to maxRow, not
        // the raw scan range.
        val healedCells = healCells(
            bitmap = bitmap,
            grid = grid,
            scanRect = axisBounds,
            startGridX = minColLabel,
            endGridX = maxColLabel,
            startGridY = minRowLabel,
            endGridY = maxRowLabel,
            buckets = cleanedGroupedBuckets,
            allBuckets = allBuckets,
            coordinatesAlreadyHandled = existingCoordinates,
            excludedCoordinates = excludedCoordinates,
            unconfirmedReadingsByGridKey = unconfirmedReadingsByGridKey,
            requireFullCell = requiresFullCellInsideRegion,
        )

        // Outliers are reassigned before orphan buckets merge, and isolated healed cells are
        // removed last. Cells are then ordered by row and then column, and buckets are ordered
        // largest first.
        val healedBuckets = mergeOrphanBuckets(reassignColorOutliers(healedCells.buckets))
        val finalBuckets = removeIsolatedHealedCells(healedBuckets)
            .map { bucket -> bucket.copy(cells = bucket.cells.sortedWith(compareBy({ it.y }, { it.x }))) }
            .filter { bucket -> bucket.cells.isNotEmpty() }
            .sortedByDescending { it.cells.size }

        val unclassified = healedCells.unclassified.toMutableList()
        val bucketCoordinates = LinkedHashSet<String>()
        finalBuckets.forEach { bucket -> bucket.cells.forEach { cell -> bucketCoordinates.add("${cell.x},${cell.y}") } }
        val unclassifiedCoordinates = LinkedHashSet<String>()
        unclassified.forEach { cell -> unclassifiedCoordinates.add("${cell.x},${cell.y}") }
        // A candidate is added only if no final bucket holds its key. add returns false for a key
        // already unclassified, which prevents duplicates.
        healedCells.reliableTextCandidates.forEach { (key, cell) ->
            if (key !in bucketCoordinates && unclassifiedCoordinates.add(key)) unclassified.add(cell)
        }

        progressCallback?.invoke(1f)

        // patternRect reports the axis bounds, not the requested region.
        return OCRScanResult(
            buckets = finalBuckets,
            unclassified = unclassified.sortedWith(compareBy({ it.y }, { it.x })),
            grid = grid,
            patternRect = axisBounds.let { PatternRect(left = it.left.toDouble(), top = it.top.toDouble(), right = it.right.toDouble(), bottom = it.bottom.toDouble()) },
        )
}
