/*
 * Does the same scan as scanGrid, except that background detection is skipped.
 */
package com.zenbedor.perler.ui.perler

import android.graphics.Bitmap
import androidx.compose.runtime.MutableFloatState

internal suspend fun scanGridWithGrid(img: Bitmap, grid: GridData, rect: PatternRect, scanProgress: MutableFloatState): OCRScanResult {
                // Progress p maps to 0.2 + 0.78p, so a p of 1 leaves the bar at 0.98.
                val scanner = OcrGridScanner().apply { setProgressCallback { p -> scanProgress.floatValue = 0.2f + (p * 0.78f) } }
                return scanner.startScan(img, grid, rect, skipBackgroundDetection = true)
            }
