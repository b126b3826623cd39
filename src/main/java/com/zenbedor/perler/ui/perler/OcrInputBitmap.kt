/*
 * Copies one region of the source into a new bitmap with a white background. The output is at
 * least 32 px on each side, and white padding fills any remaining space.
 */
package com.zenbedor.perler.ui.perler

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import kotlin.ranges.coerceAtLeast

fun createOcrChunkBitmap(source: Bitmap, sourceRect: Rect): Bitmap {
    val width = sourceRect.width()
    val height = sourceRect.height()
    // An empty rect throws IllegalArgumentException.
    require(width > 0 && height > 0)
    val output = Bitmap.createBitmap(width.coerceAtLeast(32), height.coerceAtLeast(32), Bitmap.Config.ARGB_8888)
    val canvas = Canvas(output)
    canvas.drawColor(Color.WHITE)
    canvas.drawBitmap(source, sourceRect, Rect(0, 0, width, height), null)
    return output
}
