/*
 * Maps bitmap coordinates to screen coordinates for an image that is fitted into a view, zoomed by
 * scale, panned by the offsets and optionally mirrored. Each position derives from sourceScale and
 * the centered left and top.
 */
package com.zenbedor.perler.ui.perler

import androidx.compose.ui.geometry.Rect
import kotlin.math.min

data class ImageTransform(
  val scale: Float,
  val offsetX: Float,
  val offsetY: Float,
  val viewWidth: Float,
  val viewHeight: Float,
  val bitmapWidth: Int,
  val bitmapHeight: Int,
  val flipped: Boolean,
  val sourceScaleAt100Percent: Float? = null
) {
  val fitScale: Float
    get() = if (bitmapWidth > 0 && bitmapHeight > 0) {
      // A 500×200 bitmap in a 1000×800 view gives min(2, 4) = 2.
      min(viewWidth / bitmapWidth, viewHeight / bitmapHeight)
    } else {
      1f
    }

  val sourceScale: Float
    get() = (sourceScaleAt100Percent ?: fitScale) * scale

  val displayedWidth: Float
    get() = bitmapWidth * sourceScale

  val displayedHeight: Float
    get() = bitmapHeight * sourceScale

  val left: Float
    get() = (viewWidth - displayedWidth) / 2f + offsetX

  val top: Float
    get() = (viewHeight - displayedHeight) / 2f + offsetY

  val right: Float
    get() = left + displayedWidth

  val bottom: Float
    get() = top + displayedHeight

  fun sourceToScreenX(sourceX: Double): Float {
    // Flipping mirrors across the bitmap width before scaling, so source x 0 lands on the right
    // edge.
    val x = if (flipped) bitmapWidth - sourceX else sourceX
    return left + x.toFloat() * sourceScale
  }

  fun sourceToScreenY(sourceY: Double): Float {
    return top + sourceY.toFloat() * sourceScale
  }

  fun sourceSizeToScreen(source: Double): Float {
    return source.toFloat() * sourceScale
  }

  fun minimapViewport(width: Float, height: Float): Rect {
    // The ratio converts view pixels to minimap pixels when the minimap width spans the whole
    // displayed image. Offsets are subtracted because panning moves the visible window the
    // opposite way.
    val ratio = width / displayedWidth.coerceAtLeast(1f)
    val vw = viewWidth * ratio
    val vh = viewHeight * ratio
    val x = (width - vw) / 2f - offsetX * ratio
    val y = (height - vh) / 2f - offsetY * ratio
    return Rect(x, y, x + vw, y + vh)
  }
}
