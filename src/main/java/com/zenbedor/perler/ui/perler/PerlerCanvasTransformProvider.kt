/*
 * Builds an ImageTransform from the current scale and offset states plus the fixed view and bitmap
 * sizes, once per call.
 */
package com.zenbedor.perler.ui.perler

import android.graphics.Bitmap
import androidx.compose.runtime.FloatState

class PerlerCanvasTransformProvider(
    private val scaleState: FloatState,
    private val offsetXState: FloatState,
    private val offsetYState: FloatState,
    private val viewWidth: Float,
    private val viewHeight: Float,
    private val displayedBitmap: Bitmap,
    private val sourceScaleAt100Percent: Float?,
) : () -> ImageTransform {
    /**
     * The states are read on every call, so each result reflects the latest gesture values.
     * flipped is always false here.
     */
    override fun invoke(): ImageTransform = ImageTransform(
        scale = scaleState.floatValue,
        offsetX = offsetXState.floatValue,
        offsetY = offsetYState.floatValue,
        viewWidth = viewWidth,
        viewHeight = viewHeight,
        bitmapWidth = displayedBitmap.width,
        bitmapHeight = displayedBitmap.height,
        flipped = false,
        sourceScaleAt100Percent = sourceScaleAt100Percent,
    )
}
