package com.zenbedor.perler.ui.perler

import android.graphics.Bitmap
import android.graphics.Rect
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.Text
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.math.abs
import kotlin.math.floor

/**
 * Reads the colour codes printed in a bead pattern: the region is cut into chunks of grid cells,
 * each chunk goes through the text recognizer, and every word lands in the grid cell under its
 * centre. The scan body and the bucket steps live in the OcrGridScanner*.kt files beside this one.
 */
class OcrGridScanner {
    // Set through setProgressCallback (callers configure the scanner inside apply {}); null until then.
    private var callback: ((Float) -> Unit)? = null
    val progressCallback: ((Float) -> Unit)? get() = callback

    // One recognizer serves every chunk of this scan.
    private val recognizer by lazy { RecognizerFactory() }

    fun setProgressCallback(callback: (Float) -> Unit) {
        this.callback = callback
    }

    /** A block of cells starting at grid cell (startGridX, startGridY), cut from sourceRect. */
    data class ScanChunk(val startGridX: Int, val startGridY: Int, val sourceRect: Rect)

    /**
     * With background detection the region is the one found automatically, whose edges may take
     * in background, so a cell counts when its centre lies inside. Skipping it means the region was
     * set by hand, and only cells wholly inside it count.
     */
    suspend fun startScan(bitmap: Bitmap, grid: GridData, rect: PatternRect, skipBackgroundDetection: Boolean): OCRScanResult =
        startScanBody(rect, bitmap, grid, requiresFullCellInsideRegion = skipBackgroundDetection)

    /**
     * Recognises one chunk. Codes become cells (confident when the word sits centred in one
     * cell); pure numbers are axis readings keyed "x,y".
     */
    internal suspend fun scanChunk(bitmap: Bitmap, chunk: ScanChunk, grid: GridData): OcrChunkResult {
        val task = recognizer.process(InputImage.fromBitmap(createOcrChunkBitmap(bitmap, chunk.sourceRect), 0))
        val text = suspendCancellableCoroutine<Any?> { continuation ->
            task.addOnSuccessListener(FunctionOnSuccessListener(AwaitResultListener(continuation)))
            task.addOnFailureListener(AwaitFailureListener(continuation))
            task.addOnCanceledListener(AwaitCancelListener(continuation))
        } as Text
        val reader = BitmapPixelReader(bitmap)
        val cells = ArrayList<OCRBeadCell>()
        val numbers = LinkedHashMap<String, Int>()
        text.textBlocks.flatMap { it.lines }.flatMap { it.elements }.forEach { element ->
            val box = element.boundingBox ?: return@forEach
            val word = readOcrWord(element.text) ?: return@forEach
            // Box coordinates are relative to the chunk bitmap, which starts at sourceRect's corner.
            val cellX = (chunk.sourceRect.left + box.exactCenterX() - grid.confirmedX) / grid.gridSize
            val cellY = (chunk.sourceRect.top + box.exactCenterY() - grid.confirmedY) / grid.gridSize
            val x = floor(cellX).toInt()
            val y = floor(cellY).toInt()
            if (word.number != null) {
                numbers["$x,$y"] = word.number
                return@forEach
            }
            // Off-centre or cell-wide words may belong to a neighbour or span two cells.
            val centred = abs(cellX - x - 0.5) <= 0.25 && abs(cellY - y - 0.5) <= 0.25 && box.width() <= grid.gridSize
            cells += OCRBeadCell(x, y, word.label!!, cellColor(reader, x, y, grid), centred)
        }
        return OcrChunkResult(cells.sortedWith(compareBy(OcrCellYSelector, OcrCellXSelector)), numbers)
    }
}
