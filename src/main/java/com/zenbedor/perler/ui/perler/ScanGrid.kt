/*
 * Runs the OCR scan over a detected grid and pattern rectangle with background detection enabled,
 * and reports its progress.
 */
package com.zenbedor.perler.ui.perler

import android.graphics.Bitmap
import androidx.compose.runtime.MutableFloatState

internal suspend fun scanGrid(img: Bitmap, grid: GridData, rect: PatternRect, scanProgress: MutableFloatState): OCRScanResult {
                // Scanner progress p is written as 0.2 + 0.78p, so a reported 0.5 shows as 0.59.
                val scanner = OcrGridScanner().apply { setProgressCallback { p -> scanProgress.floatValue = 0.2f + (p * 0.78f) } }
                return scanner.startScan(img, grid, rect, skipBackgroundDetection = false)
            }
