/*
 * Draws an image bitmap stretched into a display rectangle, rounding its origin and size to whole
 * pixels and clipping it to the canvas.
 */
package com.zenbedor.perler.ui.perler

import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import kotlin.math.max
import kotlin.math.roundToInt

internal fun DrawScope.drawGridImage(
    imageBitmap: ImageBitmap,
    imageLeft: Float,
    imageTop: Float,
    displayWidth: Float,
    displayHeight: Float
) {
    // 裁剪到画布范围，避免像素超出预览边界。
    val canvasWidth = size.width
    val canvasHeight = size.height
    // dstSize takes integers, so both sides are rounded: 120.5 becomes 121, and 0.4 becomes 0
    // before the floor of 1 below applies.
    val bitmapWidth = displayWidth.roundToInt()
    val bitmapHeight = displayHeight.roundToInt()
    clipRect(0f, 0f, canvasWidth, canvasHeight, ClipOp.Intersect) {
        // The whole bitmap is scaled into the destination with medium filtering, and the floor of
        // 1 keeps each side at least one pixel.
        drawImage(
            imageBitmap,
            dstOffset = IntOffset(imageLeft.roundToInt(), imageTop.roundToInt()),
            dstSize = IntSize(
                max(1, bitmapWidth),
                max(1, bitmapHeight)
            ),
            filterQuality = FilterQuality.Medium
        )
    }
}
