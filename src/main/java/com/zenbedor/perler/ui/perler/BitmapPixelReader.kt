/*
 * Reads a bitmap's pixels with coordinates clamped to its bounds, and builds per-channel values, a
 * weighted luminance and horizontal and vertical color gradients on top of those reads.
 */
package com.zenbedor.perler.ui.perler

import android.graphics.Bitmap
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

class BitmapPixelReader(private val bitmap: Bitmap) {

    val width: Int
        get() = bitmap.width

    val height: Int
        get() = bitmap.height

    /**
     * Out-of-range coordinates read the nearest edge pixel.
     */
    fun pixel(x: Int, y: Int): Int {
        val clampedX = x.coerceIn(0, width - 1)
        val clampedY = y.coerceIn(0, height - 1)
        return bitmap.getPixel(clampedX, clampedY)
    }

    /**
     * Channels are unpacked from the ARGB int; each call reads the pixel again.
     */
    fun r(x: Int, y: Int): Int = pixel(x, y) shr 16 and 0xff
    fun g(x: Int, y: Int): Int = pixel(x, y) shr 8 and 0xff
    fun b(x: Int, y: Int): Int = pixel(x, y) and 0xff

    fun luminance(x: Int, y: Int): Double =
        r(x, y) * 0.299 + g(x, y) * 0.587 + b(x, y) * 0.114

    /**
     * Sum of absolute R, G and B differences between the right and left neighbours, from 0 to 765;
     * at an edge the pixel itself stands in for the missing neighbour.
     */
    fun gradientX(x: Int, y: Int): Int {
        val left = max(0, x - 1)
        val right = min(width - 1, x + 1)
        return abs(r(right, y) - r(left, y)) +
            abs(g(right, y) - g(left, y)) +
            abs(b(right, y) - b(left, y))
    }

    /**
     * Same as gradientX, using the pixels above and below.
     */
    fun gradientY(x: Int, y: Int): Int {
        val top = max(0, y - 1)
        val bottom = min(height - 1, y + 1)
        return abs(r(x, bottom) - r(x, top)) +
            abs(g(x, bottom) - g(x, top)) +
            abs(b(x, bottom) - b(x, top))
    }
}
