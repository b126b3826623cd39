package com.zenbedor.perler.ui.perler

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.zenbedor.perler.util.loadBitmap
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Loads the image of [imageSource] (unless it is already loaded), finds its grid and pattern area
 * and reads the bead labels into [scanResult]. Opening a source ([fromAutoOrHelp] false) first
 * looks in [RecognitionCache], so a pattern scanned before shows at once; a run the user asks for
 * scans again and replaces the cached result. Any failure ends in [recognitionError].
 */
internal fun runRecognition(
    scope: CoroutineScope,
    imageSource: MutableState<String>,
    bitmap: MutableState<Bitmap?>,
    scanning: MutableState<Boolean>,
    scanProgress: MutableFloatState,
    scanMessage: MutableState<String>,
    recognitionError: MutableState<String>,
    selectedBucketID: MutableState<String?>,
    context: Context,
    scanResult: MutableState<OCRScanResult?>,
    detectedGrid: MutableState<GridData?>,
    detectedPatternRect: MutableState<PatternRect?>,
    gridOffsetX: MutableIntState,
    gridOffsetY: MutableIntState,
    showTutorial: MutableState<Boolean>,
    showGrid: MutableState<Boolean>,
    fromAutoOrHelp: Boolean,
) {
    val source = imageSource.value
    // One scan at a time: a second start would race the first for the same states.
    if (source.isBlank() || scanning.value) return
    scanning.value = true
    recognitionError.value = ""
    selectedBucketID.value = null
    if (fromAutoOrHelp) showTutorial.value = false
    scanProgress.floatValue = 0f
    scanMessage.value = "正在加载图片…"
    // Main, so the results are written on the UI thread after each background step.
    scope.launch(Dispatchers.Main) {
        try {
            val image = bitmap.value ?: loadBitmap(context, source) ?: error("图片加载失败")
            bitmap.value = image
            val cache = RecognitionCache.get(context)
            val result = (if (fromAutoOrHelp) null else cache.load(source)) ?: run {
                scanProgress.floatValue = 0.1f
                scanMessage.value = "正在识别网格…"
                val (grid, rect) = withContext(Dispatchers.Default) { detectGeometry(image) }
                    ?: error("没有识别到网格，可以点击报错手动调整网格")
                detectedGrid.value = grid
                detectedPatternRect.value = rect
                scanProgress.floatValue = 0.2f
                scanMessage.value = "正在识别色号…"
                withContext(Dispatchers.Default) { scanGrid(image, grid, rect, scanProgress) }
                    .also { cache.save(source, it) }
            }
            scanResult.value = result
            detectedGrid.value = result.grid
            detectedPatternRect.value = result.patternRect
            gridOffsetX.intValue = result.gridOffsetStepsX
            gridOffsetY.intValue = result.gridOffsetStepsY
            showGrid.value = true
            scanProgress.floatValue = 1f
            scanMessage.value = "识别完成"
        } catch (e: Exception) {
            // Only leaving the screen ends a scan quietly; a recognizer task that was cancelled
            // underneath a running scan is a failed scan and says so.
            if (e is CancellationException && !isActive) throw e
            recognitionError.value = e.message?.takeUnless { e is CancellationException } ?: "识别失败"
        } finally {
            scanning.value = false
        }
    }
}
