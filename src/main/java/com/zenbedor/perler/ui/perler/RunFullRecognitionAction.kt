/*
 * Restarts recognition from scratch. When invoked, it closes the reset alert, zeroes the grid
 * offsets and returns the paper view to the original image. It then hands all the shared states to
 * runRecognition. The states are held by reference, so whatever runRecognition writes into them
 * reaches the UI that owns them.
 */
package com.zenbedor.perler.ui.perler

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

class RunFullRecognitionAction(
    private val showRecognitionResetAlert: MutableState<Boolean>,
    private val gridOffsetX: MutableIntState,
    private val gridOffsetY: MutableIntState,
    private val paperMode: MutableState<PaperDisplayMode>,
    private val scope: CoroutineScope,
    private val imageSource: MutableState<String>,
    private val bitmap: MutableState<Bitmap?>,
    private val scanning: MutableState<Boolean>,
    private val scanProgress: MutableFloatState,
    private val scanMessage: MutableState<String>,
    private val recognitionError: MutableState<String>,
    private val selectedBucketID: MutableState<String?>,
    private val context: Context,
    private val scanResult: MutableState<OCRScanResult?>,
    private val detectedGrid: MutableState<GridData?>,
    private val detectedPatternRect: MutableState<PatternRect?>,
    private val showTutorial: MutableState<Boolean>,
    private val showGrid: MutableState<Boolean>,
) : () -> Unit {
    /**
     * The resets run synchronously before runRecognition is called, so the offsets and paper mode
     * are already at their defaults when it starts.
     */
    override fun invoke() {
        showRecognitionResetAlert.value = false
        gridOffsetX.intValue = 0
        gridOffsetY.intValue = 0
        paperMode.value = PaperDisplayMode.Original
        // The same gridOffsetX and gridOffsetY states that were just zeroed are passed on. scope
        // is only forwarded, and this class launches no coroutine itself.
        runRecognition(
            scope = scope,
            imageSource = imageSource,
            bitmap = bitmap,
            scanning = scanning,
            scanProgress = scanProgress,
            scanMessage = scanMessage,
            recognitionError = recognitionError,
            selectedBucketID = selectedBucketID,
            context = context,
            scanResult = scanResult,
            detectedGrid = detectedGrid,
            detectedPatternRect = detectedPatternRect,
            gridOffsetX = gridOffsetX,
            gridOffsetY = gridOffsetY,
            showTutorial = showTutorial,
            showGrid = showGrid,
            fromAutoOrHelp = true,
        )
    }
}
