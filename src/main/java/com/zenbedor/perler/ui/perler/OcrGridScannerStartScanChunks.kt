package com.zenbedor.perler.ui.perler

import android.graphics.Bitmap
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore
import kotlin.jvm.internal.Ref

/**
 * Runs every chunk through ConcurrentChunkScan. Confident cells come back as one-cell buckets in
 * allBuckets (groupCells joins them), axis numbers as cells labelled with the number in
 * numberReadingsByGridKey, unconfirmed readings in unconfirmedReadingsByGridKey; recognizedCoordinates collects the
 * coordinates holding a confident cell.
 */
internal suspend fun OcrGridScanner.startScanChunks(
    chunks: List<OcrGridScanner.ScanChunk>,
    semaphore: Semaphore,
    bitmap: Bitmap,
    grid: GridData,
    allBuckets: MutableList<OCRColorBucket>,
    numberReadingsByGridKey: MutableMap<String, OCRBeadCell>,
    completedChunks: Int,
    totalChunks: Int,
    recognizedCoordinates: MutableSet<String>,
    unconfirmedReadingsByGridKey: LinkedHashMap<String, OCRBeadCell>,
) {
    val recognized = ArrayList<OCRBeadCell>()
    val numberValues = LinkedHashMap<String, Int>()
    // The worker counts finished chunks in a shared Ref, starting from the count handed in.
    val completed = Ref.IntRef().apply { element = completedChunks }
    coroutineScope {
        ConcurrentChunkScan(chunks, semaphore, this@startScanChunks, bitmap, grid, recognized, numberValues, completed, totalChunks, recognizedCoordinates, unconfirmedReadingsByGridKey)(this)
    }
    recognized.forEach { allBuckets += OCRColorBucket(label = it.label, representativeColor = it.color, cells = listOf(it), anchorX = it.x, anchorY = it.y) }
    numberValues.forEach { (key, value) ->
        val (x, y) = key.split(',').map(String::toInt)
        numberReadingsByGridKey[key] = OCRBeadCell(x, y, value.toString(), 0, true)
    }
}
