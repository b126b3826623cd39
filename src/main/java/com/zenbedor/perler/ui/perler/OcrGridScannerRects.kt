package com.zenbedor.perler.ui.perler

import android.graphics.Bitmap
import android.graphics.Rect
import kotlin.math.roundToInt

/** The region in whole pixels, clipped to the bitmap. */
internal fun PatternRect.toAndroidRect(bitmap: Bitmap): Rect =
    Rect(left.roundToInt(), top.roundToInt(), right.roundToInt(), bottom.roundToInt()).intersected(Rect(0, 0, bitmap.width, bitmap.height), bitmap.width, bitmap.height)

/**
 * A new rect: this one clipped to `rect` and to a width x height bitmap. Without overlap it is
 * empty (zero width or height), never inverted; this rect is left unchanged.
 */
internal fun Rect.intersected(rect: Rect, width: Int, height: Int): Rect {
    val l = maxOf(left, rect.left, 0)
    val t = maxOf(top, rect.top, 0)
    val r = minOf(right, rect.right, width)
    val b = minOf(bottom, rect.bottom, height)
    return Rect(l, t, maxOf(l, r), maxOf(t, b))
}
