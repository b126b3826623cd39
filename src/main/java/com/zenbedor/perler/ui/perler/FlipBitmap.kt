/*
 * Mirrors a bitmap left to right. The -1 x-scale flips the columns, and createBitmap returns a
 * new, unfiltered bitmap of the same size.
 */
package com.zenbedor.perler.ui.perler

import android.graphics.Bitmap
import android.graphics.Matrix

internal fun flipBitmap(original: Bitmap): Bitmap {
    val w = original.width
    val h = original.height
    val matrix = Matrix().apply { setScale(-1f, 1f) }
    return Bitmap.createBitmap(original, 0, 0, w, h, matrix, false)
}
