/*
 * Sets up the preview once, when the canvas first has a positive size. On step 0 it picks a zoom
 * and offsets that frame the grid region, storing the zoom relative to fitScale as both the grid
 * default and the current scale.
 */
package com.zenbedor.perler.ui.perler

import android.graphics.Bitmap
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlin.math.max
import kotlin.math.min

// 首次拿到有效尺寸时，在第 0 步把网格区域放大并居中显示。
internal fun initializeGridPreview(
    widthPx: Float,
    heightPx: Float,
    fitScale: Float,
    bitmap: Bitmap,
    previewInitialized: MutableState<Boolean>,
    step: MutableIntState,
    gridSize: MutableFloatState,
    gridDefaultImageScale: MutableFloatState,
    imageScale: MutableFloatState,
    anchorX: MutableFloatState,
    imageOffsetX: MutableFloatState,
    anchorY: MutableFloatState,
    imageOffsetY: MutableFloatState
) {
    if (!previewInitialized.value && widthPx > 0f && heightPx > 0f) {
        if (step.intValue == 0) {
            // Grid side in bitmap pixels, floored at 1 so the division below stays finite;
            // gridSize 10 gives 50.
            val gridPixelSize = max(gridSize.floatValue * 5f, 1f)
            // The grid spans 62% of the shorter canvas side but is never shown smaller than at
            // fitScale; a 1000 by 800 canvas with a 50 px grid gives 496 / 50 = 9.92.
            val preferredDisplayScale = max(
                min(widthPx, heightPx) * 0.62f / gridPixelSize,
                fitScale
            )
            gridDefaultImageScale.floatValue = preferredDisplayScale / fitScale
            imageScale.floatValue = gridDefaultImageScale.floatValue
            // Shifts the image by the gap between the bitmap centre and the grid centre, in
            // display pixels; width 400, anchorX 100 and grid 50 give (200 - 125) * 9.92 = 744.
            imageOffsetX.floatValue =
                ((bitmap.width / 2f) - (anchorX.floatValue + gridPixelSize / 2f)) *
                    preferredDisplayScale
            imageOffsetY.floatValue =
                ((bitmap.height / 2f) - (anchorY.floatValue + gridPixelSize / 2f)) *
                    preferredDisplayScale
        }
        // Set on any step once the size is valid, so a later step is never recentred; a zero size
        // leaves it false so a later call retries.
        previewInitialized.value = true
    }
}
