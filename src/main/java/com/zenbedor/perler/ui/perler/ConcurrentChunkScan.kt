/*
 * Scans each grid chunk of the bitmap as a job on the Default dispatcher and merges the results
 * into collections the caller passes in. The semaphore caps how many scans run at once. All
 * merging and counter updates happen while holding the lock on recognized. The call returns once
 * every job ends, and a failed scan makes awaitAll fail.
 */
package com.zenbedor.perler.ui.perler

import android.graphics.Bitmap
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.sync.Semaphore

internal class ConcurrentChunkScan(
    private val chunks: List<OcrGridScanner.ScanChunk>,
    private val scanSemaphore: Semaphore,
    private val scanner: OcrGridScanner,
    private val bitmap: Bitmap,
    private val grid: GridData,
    private val recognized: MutableList<OCRBeadCell>,
    private val numberValues: MutableMap<String, Int>,
    private val completed: Ref.IntRef,
    private val total: Int,
    private val recognizedCoordinates: MutableSet<String>,
    private val suspect: LinkedHashMap<String, OCRBeadCell>,
) : suspend (CoroutineScope) -> List<Unit> {
    override suspend operator fun invoke(scope: CoroutineScope): List<Unit> = chunks
        .map { chunk ->
            scope.async<Unit>(Dispatchers.Default) {
                scanSemaphore.acquire()
                try {
                    val result = scanner.scanChunk(bitmap, chunk, grid)
                    synchronized(recognized) {
                        result.cells.forEach { cell ->
                            val coordinate = "${cell.x},${cell.y}"
                            // A confident cell is kept only the first time its coordinate is seen,
                            // because add returns false on a repeat.
                            if (cell.isConfident && recognizedCoordinates.add(coordinate)) {
                                recognized += cell
                                return@forEach
                            }

                            // A cell that was not kept goes to suspect only if no confident cell
                            // has that coordinate, and the first one stays.
                            if (coordinate !in recognizedCoordinates) {
                                suspect.putIfAbsent(coordinate, cell)
                            }
                        }
                        numberValues.putAll(result.numberValues)
                        completed.element += 1
                        // Progress is scaled to 0 to 0.95, so 3 of 4 chunks done gives 0.7125.
                        scanner.progressCallback?.invoke(
                            0.95f * (completed.element.toFloat() / total).coerceIn(0f, 1f),
                        )
                    }
                } finally {
                    scanSemaphore.release()
                }
            }
        }.awaitAll()
}
